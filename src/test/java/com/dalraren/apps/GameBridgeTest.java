package com.dalraren.apps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import gameapi.GameApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameBridgeTest extends AppTestBase {
    private static final String ACCOUNT = "123e4567-e89b-12d3-a456-426614174000";

    private Object game(String name, Object... args) throws Exception {
        return call("GameBridge", name, args);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("classic_heroes", 0);
    }

    /** Sends an API request and returns the page callback's (id, status, body) once it is answered. */
    private JSONArray api(String path, String method, String body, String id) throws Exception {
        GameApiServer.start();
        game("apiRequest", path, method, body, id);
        awaitAnswer().runOneTask();
        String script = webView.getLastEvaluatedJavascript();
        String prefix = "window.onGameApiResponse && window.onGameApiResponse(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        return new JSONArray("[" + script.substring(prefix.length(), script.length() - 2) + "]");
    }

    /** apiRequest answers from its executor by posting to the UI thread: waits for that post. */
    private static ShadowLooper awaitAnswer() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 600 && looper.isIdle(); i++) Thread.sleep(50);
        return looper;
    }

    @Test
    public void oldKeysAreCopiedOnceAndNamesFollowTheRules() throws Exception {
        prefs().edit().putString("partida", "{\"nivel\":1}").putString("api_token", "t")
                .putString("partida_" + ACCOUNT, "{}").putString("otra", "x").commit();
        assertEquals("juego", game("getLocalProfile"));
        assertEquals("{\"nivel\":1}", prefs().getString("codealex_partida", null));
        assertEquals("t", prefs().getString("codealex_api_token", null));
        assertEquals("{}", prefs().getString("codealex_partida_" + ACCOUNT, null));
        assertEquals("{\"nivel\":1}", prefs().getString("partida", null));
        assertFalse(prefs().contains("codealex_otra"));
        prefs().edit().putString("partida", "{\"nivel\":2}").commit();
        game("getLocalProfile");
        assertEquals("{\"nivel\":1}", prefs().getString("codealex_partida", null));

        assertEquals(false, game("setProfileName", "   "));
        assertEquals(false, game("setProfileName", "Ana" + " ".repeat(22)));
        assertEquals(false, game("setProfileName", (Object) null));
        assertEquals(true, game("setProfileName", "  Ana María  "));
        assertEquals("Ana María", game("getProfileName"));
    }

    @Test
    public void developerPasswordIsStoredThenCheckedAndSwitchesProfiles() throws Exception {
        assertEquals(false, game("hasDeveloperPassword"));
        assertEquals("La contraseña debe tener entre 10 y 128 caracteres.", game("unlockDeveloper", "corta"));
        assertEquals("La contraseña debe tener entre 10 y 128 caracteres.", game("unlockDeveloper", "x".repeat(129)));
        assertEquals("", game("unlockDeveloper", "clave-de-prueba"));
        assertEquals(true, game("hasDeveloperPassword"));
        assertFalse(prefs().getString("developer_hash", "").contains("clave"));
        assertEquals("codealex", game("getLocalProfile"));
        game("saveSave", "{\"perfil\":\"codealex\"}", ACCOUNT);

        assertEquals(true, game("usePlayerProfile"));
        assertEquals("juego", game("getLocalProfile"));
        assertEquals("", game("loadSave", ACCOUNT));
        assertEquals("Contraseña incorrecta.", game("unlockDeveloper", "otra-clave-mala"));
        assertEquals("juego", game("getLocalProfile"));
        assertEquals("", game("unlockDeveloper", "clave-de-prueba"));
        assertEquals("{\"perfil\":\"codealex\"}", game("loadSave", ACCOUNT));
    }

    @Test
    public void debugFlagIsTheBuildsOwn() throws Exception {
        assertEquals(BuildConfig.DEBUG, game("isDebugBuild"));
    }

    @Test
    public void savesAreJsonObjectsKeptPerAccount() throws Exception {
        assertEquals(false, game("saveSave", "no es json", ACCOUNT));
        assertEquals(false, game("saveSave", "[1,2]", ACCOUNT));
        assertEquals(false, game("saveSave", null, ACCOUNT));
        assertEquals(true, game("saveSave", "{\"nivel\":3}", ACCOUNT));
        assertEquals(true, game("saveSave", "{\"nivel\":1}", "cuenta-corta"));
        assertEquals("{\"nivel\":3}", game("loadSave", ACCOUNT));
        assertEquals("{\"nivel\":1}", game("loadSave", (Object) null));
        assertEquals("{\"nivel\":3}", prefs().getString("juego_partida_" + ACCOUNT, null));
    }

    @Test
    public void accountIdIsEmptyOr36HexCharactersPerProfile() throws Exception {
        assertEquals(false, game("setGameAccountId", "123"));
        assertEquals(false, game("setGameAccountId", ACCOUNT.replace('a', 'z')));
        assertEquals(true, game("setGameAccountId", ACCOUNT));
        assertEquals(ACCOUNT, game("getGameAccountId"));
        game("unlockDeveloper", "clave-de-prueba");
        assertEquals("", game("getGameAccountId"));
        game("usePlayerProfile");
        assertEquals(true, game("setGameAccountId", ""));
        assertEquals("", game("getGameAccountId"));
    }

    @Test
    public void apiLoginStoresTheTokenThatLaterRequestsCarry() throws Exception {
        JSONArray login = api("/api/auth/login", "POST", "{\"usuario\":\"ana\"}", "1");
        assertEquals(1, login.getInt(0));
        assertEquals(200, login.getInt(1));
        String token = new JSONObject(login.getString(2)).getString("token");
        assertEquals(token, prefs().getString("juego_api_token", null));
        JSONArray echo = api("/api/partidas?n=1#x", "GET", null, "2");
        assertEquals(200, echo.getInt(1));
        JSONObject request = new JSONObject(echo.getString(2));
        assertEquals("GET", request.getString("method"));
        assertEquals("/api/partidas", request.getString("path"));
        assertEquals("n=1", request.getString("query"));

        assertEquals("{}", api("/api/auth/logout", "POST", null, "3").getString(2));
        assertNull(prefs().getString("juego_api_token", null));
        assertEquals(401, api("/api/partidas", "GET", null, "4").getInt(1));
    }

    @Test
    public void aRefusedTokenIsDroppedAndUnusableRepliesGiveStatusZero() throws Exception {
        prefs().edit().putString("juego_api_token", "no-emitido").commit();
        assertEquals(401, api("/api/partidas", "GET", null, "5").getInt(1));
        assertNull(prefs().getString("juego_api_token", null));

        api("/api/auth/login", "POST", null, "6");
        // The stand-in echoes the body, escaped to twice its size: past the 256 KiB the app reads.
        JSONArray tooLarge = api("/api/partidas", "PUT", "\"".repeat(128 * 1024), "7");
        assertEquals(0, tooLarge.getInt(1));
        assertEquals("La respuesta del servidor es demasiado grande.",
                new JSONObject(tooLarge.getString(2)).getString("error"));
    }

    @Test
    public void rejectedRequestsGetNoAnswer() throws Exception {
        game("apiRequest", "https://otro.example/api/x", "GET", null, "1");
        game("apiRequest", "/api/../admin", "GET", null, "2");
        game("apiRequest", "/otra/ruta", "GET", null, "3");
        game("apiRequest", "/api/x", "TRACE", null, "4");
        game("apiRequest", "/api/x", "GET", null, "uno");
        game("apiRequest", "/api/x", "POST", "x".repeat(128 * 1024 + 1), "5");
        assertEquals(9, api("/api/x", "GET", null, "9").getInt(0));
    }

    @Test
    public void answersOfAnOlderProfileAreDropped() throws Exception {
        GameApiServer.start();
        game("apiRequest", "/api/auth/login", "POST", null, "1");
        ShadowLooper looper = awaitAnswer();
        game("unlockDeveloper", "clave-de-prueba");
        looper.idle();
        assertNull(webView.getLastEvaluatedJavascript());
        assertNotNull(prefs().getString("juego_api_token", null));
    }

    @Test
    public void aPageFromOutsideTheAppGetsNothingFromTheGameBridge() throws Exception {
        assertEquals(true, game("setGameAccountId", ACCOUNT));
        webView.getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/www/mantenimoto.html");
        webView.getWebViewClient().onPageStarted(view, webView.getLastLoadedUrl(), null);
        assertEquals("Esta página no puede usar el perfil de desarrollador.",
                game("unlockDeveloper", "clave-de-prueba"));
        assertFalse(prefs().contains("developer_hash"));
        assertEquals("", game("getGameAccountId"));
        assertEquals(false, game("saveSave", "{}", ACCOUNT));
        game("apiRequest", "/api/auth/login", "POST", null, "1");

        // Back on the bundled page, the bridge answers again.
        webView.getWebViewClient().onPageStarted(view, "file:///android_asset/index.html", null);
        assertEquals(ACCOUNT, game("getGameAccountId"));
        assertEquals(2, api("/api/auth/login", "POST", null, "2").getInt(0));
    }

    @Test
    public void payPalOpensItsLinkOrSaysThereIsNoBrowser() throws Exception {
        game("openPayPal");
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.paypal.com/paypalme/ExampleUser", open.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        game("openPayPal");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No hay un navegador disponible para abrir PayPal.", ShadowToast.getTextOfLatestToast());
    }
}
