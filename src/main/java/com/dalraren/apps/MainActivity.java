/*
 * Hosts one full-screen WebView that starts on a bundled page and exposes two JavaScript bridges
 * to it. GameBridge keeps per-profile game data, a local developer password and API tokens in
 * shared preferences, and relays HTTP calls on a worker thread, answering through
 * window.onGameApiResponse. The other bridge gives the hosted page an installation id, push status
 * and text-file saving. Navigation goes through handleNavigation, which blocks, redirects or hands
 * off links. File saving and image picking park state in fields until onActivityResult consumes
 * it. Two volatile page flags, reset on every page start by the WebView client, decide which
 * bridge calls answer.
 */
package com.dalraren.apps;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes tell the save-file result apart from the photo-picker result in
     * onActivityResult; the photo code is package-visible so the chrome client can start the
     * picker with it.
     */
    private static final int CREATE_FILE = 1;
    static final int SELECT_PROFILE_PHOTO = 2;
    private static final int REQUEST_PUSH_PERMISSION = 3;
    /**
     * Preferences file holding the installation id and the last push token, kept apart from the
     * game's preferences file.
     */
    private static final String PUSH_PREFERENCES = "mantenimoto_push";
    private static final String INSTALLATION_ID_KEY = "installation_id";

    private WebView webView;
    /**
     * Bytes waiting while the user picks a destination in the create-document screen;
     * onActivityResult writes them and then sets this back to null.
     */
    private byte[] pendingFile;
    /**
     * Set by the chrome client while the image picker is open; onActivityResult answers it and
     * sets it back to null.
     */
    ValueCallback<Uri[]> pendingPhotoSelection;
    /**
     * onRequestPermissionsResult acts on a push-permission result only while this is set.
     */
    private boolean pushPermissionRequestPending;
    /**
     * Written by the WebView client on each page start and read from bridge threads, hence
     * volatile; true only while an https page on the hosted page's host is showing.
     */
    volatile boolean trustedMantenimotoPageLoaded;
    /**
     * Whether the page showing comes from the app's own assets, set like the flag above; GameBridge
     * keeps the player's data and token from any other page. The first page is index.html.
     */
    volatile boolean bundledPageLoaded = true;
    /**
     * Kept so onDestroy can shut down this bridge's API thread.
     */
    private GameBridge gameBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage serve the bundled pages; file URLs may load, but a file page
        // cannot read other files or reach other origins, and content URIs are refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settings.setBlockNetworkLoads(false);
        settings.setAllowContentAccess(false);
        // Both bridges are visible to whatever page the WebView shows, so the methods that guard
        // data check bundledPageLoaded or the hosted-page flag themselves.
        webView.addJavascriptInterface(gameBridge = new GameBridge(), "GameBridge");
        webView.addJavascriptInterface(new MantenimotoBridge(), "MantenimotoBridge");
        // The clients are installed before the first load, so the first page start already sets
        // both page flags.
        webView.setWebViewClient(new NavigationWebViewClient(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        webView.setDownloadListener(this::handleDownload);
        createNotificationChannel();

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // The start page sits at the asset root, outside the www folder that handleNavigation lets
        // links reach.
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Game storage bridge. Every stored key is prefixed with the active profile, so the player and
     * developer profiles keep separate saves, names, account ids and API tokens.
     */
    private final class GameBridge {
        private static final String PREFERENCES = "classic_heroes";
        private static final String PROFILE_MIGRATED = "profiles_migrated";
        private static final String SAVE_KEY = "partida";
        /**
         * Active key prefix; the player profile is the default, and only unlockDeveloper and
         * usePlayerProfile change it.
         */
        private volatile String profile = "juego";
        /**
         * Bumped on every profile switch, so API replies started under an older profile are
         * dropped instead of delivered.
         */
        private volatile int profileGeneration = 0;
        /**
         * A single thread runs API calls one at a time, in the order the page issued them.
         */
        private final ExecutorService apiExecutor = Executors.newSingleThreadExecutor();

        private SharedPreferences preferences() {
            return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        }

        /**
         * Legacy save, account-id and token keys are copied under the developer profile's prefix,
         * and the done flag is committed in the same edit. After that, later calls return true at
         * once. The old keys stay in place. A false return means the commit failed, and callers
         * treat it as an error. Synchronized so two bridge threads cannot run the copy together.
         */
        private synchronized boolean migrateProfiles() {
            SharedPreferences prefs = preferences();
            if (prefs.getBoolean(PROFILE_MIGRATED, false)) return true;
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String key = entry.getKey();
                if ((key.equals(SAVE_KEY) || key.startsWith("partida_") || key.equals("account_id") || key.equals(API_TOKEN_KEY))
                        && entry.getValue() instanceof String) {
                    editor.putString("codealex_" + key, (String) entry.getValue());
                }
            }
            return editor.putBoolean(PROFILE_MIGRATED, true).commit();
        }

        @JavascriptInterface
        public String getLocalProfile() {
            // Returns the active profile prefix, or the literal error when migration could not be
            // committed.
            return migrateProfiles() ? profile : "error";
        }

        @JavascriptInterface
        public String getProfileName() {
            if (!bundledPageLoaded) return "";
            return preferences().getString(profile + "_display_name", "");
        }

        @JavascriptInterface
        public boolean setProfileName(String name) {
            // The name is stored trimmed, but the 24-character limit is checked on the untrimmed
            // input, so surrounding spaces count against it.
            if (!bundledPageLoaded || name == null || name.trim().isEmpty() || name.length() > 24) return false;
            return preferences().edit().putString(profile + "_display_name", name.trim()).commit();
        }

        private static final String PASSWORD_SALT = "developer_salt";
        private static final String PASSWORD_HASH = "developer_hash";

        @JavascriptInterface
        public boolean hasDeveloperPassword() {
            // A password counts as set only when both the salt and the hash are stored.
            return bundledPageLoaded && preferences().contains(PASSWORD_SALT) && preferences().contains(PASSWORD_HASH);
        }

        /**
         * PBKDF2 with HMAC-SHA1, 210000 iterations and a 256-bit output; the key spec's copy of
         * the password is cleared even when derivation throws.
         */
        private byte[] passwordHash(String password, byte[] salt) throws GeneralSecurityException {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 210000, 256);
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
        }

        @JavascriptInterface
        public synchronized String unlockDeveloper(String password) {
            if (!bundledPageLoaded) return "Esta página no puede usar el perfil de desarrollador.";
            if (!migrateProfiles()) return "No se pudo preparar el almacenamiento de perfiles.";
            if (password == null || password.length() < 10 || password.length() > 128) {
                return "La contraseña debe tener entre 10 y 128 caracteres.";
            }
            try {
                SharedPreferences prefs = preferences();
                if (!hasDeveloperPassword()) {
                    byte[] salt = new byte[16];
                    new SecureRandom().nextBytes(salt);
                    byte[] hash = passwordHash(password, salt);
                    if (!prefs.edit()
                            .putString(PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                            .putString(PASSWORD_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                            .commit()) {
                        return "No se pudo guardar la contraseña.";
                    }
                } else {
                    byte[] salt = Base64.decode(prefs.getString(PASSWORD_SALT, ""), Base64.NO_WRAP);
                    byte[] expected = Base64.decode(prefs.getString(PASSWORD_HASH, ""), Base64.NO_WRAP);
                    if (!MessageDigest.isEqual(expected, passwordHash(password, salt))) {
                        return "Contraseña incorrecta.";
                    }
                }
                profile = "codealex";
                // Switching the profile and bumping the generation together means pending API
                // replies for the old profile are discarded.
                profileGeneration++;
                return "";
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                Log.e("ClassicHeroes", "No se pudo verificar la contraseña local.", e);
                return "No se pudo verificar la contraseña local.";
            }
        }

        @JavascriptInterface
        public synchronized boolean usePlayerProfile() {
            if (!bundledPageLoaded || !migrateProfiles()) return false;
            profile = "juego";
            profileGeneration++;
            return true;
        }

        @JavascriptInterface
        public boolean isDebugBuild() {
            return BuildConfig.DEBUG;
        }

        @JavascriptInterface
        public String loadSave(String accountId) {
            if (!bundledPageLoaded) return "";
            // Migration failure throws rather than returning an empty string, so it is not
            // mistaken for a missing save.
            if (!migrateProfiles()) throw new IllegalStateException("No se pudieron preparar los perfiles.");
            return preferences().getString(profile + "_" + saveKey(accountId), "");
        }

        @JavascriptInterface
        public boolean saveSave(String serializedSave, String accountId) {
            // Only well-formed JSON is stored. The text is parsed just to check it, and the
            // original string is saved unchanged. The key comes from saveKey, so a save without a
            // valid account id goes to the profile's default slot.
            if (!bundledPageLoaded || serializedSave == null) return false;
            try {
                new JSONObject(serializedSave);
            } catch (JSONException e) {
                return false;
            }
            return getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString(profile + "_" + saveKey(accountId), serializedSave)
                    .commit();
        }

        @JavascriptInterface
        public String getGameAccountId() {
            if (!bundledPageLoaded) return "";
            if (!migrateProfiles()) throw new IllegalStateException("No se pudieron preparar los perfiles.");
            return preferences().getString(profile + "_account_id", "");
        }

        @JavascriptInterface
        public boolean setGameAccountId(String accountId) {
            // An empty id is accepted and stored, clearing the link; any other value must be 36
            // characters of hex digits and dashes, the length of a UUID string.
            if (!bundledPageLoaded || accountId == null || (!accountId.isEmpty() && !accountId.matches("[0-9a-fA-F-]{36}"))) {
                return false;
            }
            return getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString(profile + "_account_id", accountId)
                    .commit();
        }

        /**
         * Maps an account id to its save slot: an id of 36 hex digits and dashes gets its own
         * slot, and anything else, null included, shares the default. Example: under the player
         * profile a valid id gives juego_partida_ followed by the id, while an invalid one gives
         * juego_partida.
         */
        private String saveKey(String accountId) {
            return accountId != null && accountId.matches("[0-9a-fA-F-]{36}")
                    ? "partida_" + accountId
                    : SAVE_KEY;
        }

        private static final String API_TOKEN_KEY = "api_token";

        @JavascriptInterface
        public void apiRequest(
                final String path,
                final String method,
                final String body,
                final String callbackId
        ) {
            // The path may carry a query but must be relative: it must start with /api/, contain
            // no dot-dot and have no scheme or authority. Example: /api/save?slot=1 passes, while
            // //host/api/x fails the prefix check.
            final Uri endpoint = path == null ? null : Uri.parse(path);
            // A rejected request, or one from a page outside the app's assets, returns without
            // calling onGameApiResponse, so the page never hears back for that callbackId. The body
            // limit is 128 KiB of UTF-8, which is 131072 bytes.
            if (!bundledPageLoaded
                    || endpoint == null
                    || !path.startsWith("/api/")
                    || path.contains("..")
                    || endpoint.isAbsolute()
                    || endpoint.getAuthority() != null
                    || !("GET".equals(method) || "POST".equals(method) || "PUT".equals(method)
                    || "PATCH".equals(method) || "DELETE".equals(method))
                    || callbackId == null
                    || !callbackId.matches("[0-9]{1,10}")
                    || body != null && body.getBytes(StandardCharsets.UTF_8).length > 128 * 1024) {
                return;
            }
            // Captured on the calling thread, so the token read and stored below belongs to the
            // profile that was active when the page made the call, even if it switches while the
            // request waits.
            final String requestProfile = profile;
            final int requestGeneration = profileGeneration;
            apiExecutor.execute(() -> {
                int status = 0;
                String responseBody;
                try {
                    // The server's scheme and host come only from the build configuration; the
                    // page supplies just the encoded path and query, and any fragment is dropped.
                    Uri base = Uri.parse(BuildConfig.GAME_API_URL);
                    if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null) {
                        throw new IOException("El servidor del juego debe usar HTTPS.");
                    }
                    Uri uri = base.buildUpon()
                            .encodedPath(endpoint.getEncodedPath())
                            .encodedQuery(endpoint.getEncodedQuery())
                            .fragment(null)
                            .build();
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    // Redirects are not followed, so a 3xx reply reaches the page with its own
                    // status and body.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod(method);
                    // 10-second connect and 15-second read limits; a timeout throws and becomes a
                    // status-0 error reply in the catch below.
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(15_000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("X-Game-Client", "classic-heroes");
                    // Sends the stored token of the request's profile when there is one.
                    String token = preferences().getString(requestProfile + "_" + API_TOKEN_KEY, null);
                    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
                    // With a null body, no output stream is opened and no Content-Type is sent.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    status = connection.getResponseCode();
                    // Error statuses use the error stream, which can be null; a missing or empty
                    // body, such as a 204 reply's, becomes "{}".
                    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    try {
                        responseBody = stream == null ? "{}" : readApiResponse(stream);
                    } finally {
                        connection.disconnect();
                    }
                    if (responseBody.isEmpty()) responseBody = "{}";
                    // A body that is not a JSON object throws here, so even a 2xx plain-text reply
                    // reaches the page as status 0 with an error message.
                    JSONObject response = new JSONObject(responseBody);
                    // Token bookkeeping for the request's profile: a 2xx reply with a token field
                    // stores it, a 2xx reply to the logout path removes it, and any 401 removes
                    // it.
                    if (status >= 200 && status < 300 && response.has("token")) {
                        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                                .putString(requestProfile + "_" + API_TOKEN_KEY, response.getString("token"))
                                .apply();
                    }
                    if (status >= 200 && status < 300 && "/api/auth/logout".equals(endpoint.getPath())) {
                        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                                .remove(requestProfile + "_" + API_TOKEN_KEY).apply();
                    }
                    if (status == 401) {
                        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                                .remove(requestProfile + "_" + API_TOKEN_KEY).apply();
                    }
                } catch (Exception e) {
                    // Any failure, including the HTTPS check and the response size cap, is
                    // reported with status 0 and a JSON body holding the exception message or a
                    // generic one.
                    status = 0;
                    String message = e.getMessage() == null ? "No se pudo conectar con el servidor." : e.getMessage();
                    responseBody = "{\"error\":" + JSONObject.quote(message) + "}";
                }
                final int resultStatus = status;
                final String resultBody = responseBody;
                runOnUiThread(() -> {
                    // Compared when the reply is delivered on the UI thread, so a profile switch
                    // made while the request ran still drops the reply.
                    if (requestGeneration != profileGeneration) return;
                    // callbackId is digits only, so it goes in as a number; the body travels as a
                    // quoted JavaScript string that the page must parse itself.
                    webView.evaluateJavascript(
                            "window.onGameApiResponse && window.onGameApiResponse(" + callbackId + ","
                                    + resultStatus + "," + JSONObject.quote(resultBody) + ");",
                            null
                    );
                });
            });
        }

        /**
         * Reads the whole stream into memory with a 256 KiB cap of 262144 bytes. The check runs
         * before each write, so exactly 262144 bytes pass and one more byte fails. The
         * try-with-resources also closes the given stream.
         */
        private String readApiResponse(InputStream stream) throws IOException {
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 256 * 1024) {
                        throw new IOException("La respuesta del servidor es demasiado grande.");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toString(StandardCharsets.UTF_8);
            }
        }

        @JavascriptInterface
        public void openPayPal() {
            // Opens a fixed external payment link in whatever app handles https, on the UI thread,
            // and shows a toast if none exists.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/paypalme/ExampleUser")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                            MainActivity.this,
                            "No hay un navegador disponible para abrir PayPal.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
        }
    }

    /**
     * Called when the WebView meets a download instead of a page. The contact card is read from
     * the app's assets and saved through the create-document screen. Known installer file names go
     * to the hosted download folder through openPublicDownload, with several alternate names
     * mapped onto one file. Any other download is ignored. Installer matching uses the last path
     * segment, so a query string does not affect it.
     */
    private void handleDownload(
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long contentLength
    ) {
        if (url != null && url.endsWith("alex.vcf")) {
            saveContactFile();
            return;
        }

        if (url != null) {
            String fileName = Uri.parse(url).getLastPathSegment();
            if ("Mantenimoto.apk".equals(fileName)
                    || "Mantenimoto-0.0.1.apk".equals(fileName)
                    || "Mantenimoto-0.0.2.apk".equals(fileName)
                    || "Mantenimoto-0.0.3.apk".equals(fileName)
                    || "Mantenimoto-0.0.4.apk".equals(fileName)) {
                openPublicDownload("Mantenimoto-0.0.4.apk");
                return;
            }
            if ("Tarjeta-Alex.apk".equals(fileName) || "TarjetaAlex.apk".equals(fileName) || "app-debug.apk".equals(fileName)) {
                openPublicDownload("Tarjeta-Alex.apk");
                return;
            }
            if ("Classic-Heroes.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes.apk");
                return;
            }
            if ("Classic-Heroes-0.0.1.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes-0.0.1.apk");
                return;
            }
            if ("Classic-Heroes-0.0.2.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes-0.0.2.apk");
                return;
            }
            if ("Classic-Heroes-0.0.3.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes-0.0.3.apk");
                return;
            }
            if ("Classic-Heroes-0.0.4.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes-0.0.4.apk");
                return;
            }
            if ("Classic-Heroes-0.0.5.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes-0.0.5.apk");
                return;
            }
            if ("Classic-Heroes-0.0.6.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes-0.0.6.apk");
                return;
            }
            if ("Classic-Heroes-0.0.9-preview.apk".equals(fileName)) {
                openPublicDownload("Classic-Heroes-0.0.9-preview.apk");
            }
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8.0 (API 26); an existing channel with this id is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel("mantenimoto_notifications") != null) return;
        manager.createNotificationChannel(new NotificationChannel(
                "mantenimoto_notifications",
                "Notificaciones de Mantenimoto",
                NotificationManager.IMPORTANCE_HIGH
        ));
    }

    /**
     * Creates a random UUID on first use and stores it, so later calls return the same id.
     */
    private String getInstallationId() {
        SharedPreferences preferences = getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE);
        String installationId = preferences.getString(INSTALLATION_ID_KEY, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALLATION_ID_KEY, installationId).apply();
        }
        return installationId;
    }

    private boolean isTrustedMantenimotoPage() {
        return trustedMantenimotoPageLoaded;
    }

    /**
     * Both branches answer the page through sendPushTokenResult with a null token; only the
     * message depends on whether the hosted page is showing.
     */
    private void requestPushPermission() {
        if (!isTrustedMantenimotoPage()) {
            sendPushTokenResult(null, "No se puede activar push desde esta página.");
            return;
        }
        sendPushTokenResult(null, "Las notificaciones push todavía no están configuradas.");
    }

    private void retrievePushToken() {
        // On success the token is also kept in the push preferences before being passed to the
        // page; a failed task or null result reports an error instead.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                sendPushTokenResult(null, "No se pudo obtener el registro de notificaciones de Firebase.");
                return;
            }
            String token = task.getResult();
            getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE).edit().putString("fcm_token", token).apply();
            sendPushTokenResult(token, null);
        });
    }

    /**
     * Passes a token or error to the page's mantenimotoPushToken function if it defines one. A
     * null value becomes the JavaScript literal null, and text is quoted. Posting to the view
     * keeps evaluateJavascript on the UI thread even when the caller is on another thread.
     */
    private void sendPushTokenResult(String token, String error) {
        if (webView == null) return;
        String tokenValue = token == null ? "null" : JSONObject.quote(token);
        String errorValue = error == null ? "null" : JSONObject.quote(error);
        webView.post(() -> webView.evaluateJavascript(
                "window.mantenimotoPushToken && window.mantenimotoPushToken(" + tokenValue + "," + errorValue + ");",
                null
        ));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on the push request code while a request is marked pending, and clears the
        // mark first so a repeated result is ignored. An empty result array, which Android
        // delivers for an interrupted request, counts as a refusal.
        if (requestCode == REQUEST_PUSH_PERMISSION && pushPermissionRequestPending) {
            pushPermissionRequestPending = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                retrievePushToken();
            } else {
                sendPushTokenResult(null, "Has rechazado el permiso de notificaciones. Puedes activarlo en Ajustes de Android.");
            }
            return;
        }
    }

    /**
     * Returns true when the WebView must not load the URI itself. File URIs outside the asset www
     * folder are swallowed, the hosted-page link and known installer names are redirected, and any
     * other www file returns false and loads in place. For other schemes, only mailto, tel, http
     * and https go to an external app; the rest are dropped.
     */
    final boolean handleNavigation(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            // A null path also counts as outside the allowed folder.
            if (uri.getPath() == null || !uri.getPath().startsWith("/android_asset/www/")) {
                return true;
            }
            if (uri.getPath().endsWith("/mantenimoto.html")) {
                // loadUrl does not pass back through shouldOverrideUrlLoading, so the hosted page
                // opens inside the WebView; GameBridge stops answering before its first script runs.
                bundledPageLoaded = false;
                webView.loadUrl("https://web-tunnel.example/mantenimoto.html");
                return true;
            }
            if (uri.getPath().endsWith("/descargas/Tarjeta-Alex.apk")) {
                openPublicDownload("Tarjeta-Alex.apk");
                return true;
            }
            if (uri.getPath().endsWith("/descargas/Classic-Heroes-0.0.3.apk")) {
                openPublicDownload("Classic-Heroes-0.0.3.apk");
                return true;
            }
            if (uri.getPath().endsWith("/descargas/Classic-Heroes-0.0.5.apk")) {
                openPublicDownload("Classic-Heroes-0.0.5.apk");
                return true;
            }
            if (uri.getPath().endsWith("/descargas/Classic-Heroes-0.0.6.apk")) {
                openPublicDownload("Classic-Heroes-0.0.6.apk");
                return true;
            }
            if (uri.getPath().endsWith("/descargas/Classic-Heroes-0.0.9-preview.apk")) {
                openPublicDownload("Classic-Heroes-0.0.9-preview.apk");
                return true;
            }
            if (uri.getPath().endsWith("/descargas/Mantenimoto.apk")
                    || uri.getPath().endsWith("/descargas/Mantenimoto-0.0.1.apk")
                    || uri.getPath().endsWith("/descargas/Mantenimoto-0.0.2.apk")
                    || uri.getPath().endsWith("/descargas/Mantenimoto-0.0.3.apk")
                    || uri.getPath().endsWith("/descargas/Mantenimoto-0.0.4.apk")) {
                openPublicDownload("Mantenimoto-0.0.4.apk");
                return true;
            }
            // Matches this name in any folder under www; the descargas check above already covers
            // that folder with the same target.
            if (uri.getPath().endsWith("/Mantenimoto.apk")) {
                openPublicDownload("Mantenimoto-0.0.4.apk");
                return true;
            }
            if (uri.getPath().endsWith("/app-debug.apk")) {
                openPublicDownload("Tarjeta-Alex.apk");
                return true;
            }
            if (uri.getPath().endsWith("/TarjetaAlex.apk")) {
                openPublicDownload("Tarjeta-Alex.apk");
                return true;
            }
            // Any other file inside www loads in the WebView, and bundledPageLoaded stays true
            // because the next page is again a file page.
            return false;
        }

        // A followed http or https link opens in an external app rather than in the WebView.
        if (!"mailto".equals(scheme) && !"tel".equals(scheme)
                && !"https".equals(scheme) && !"http".equals(scheme)) {
            return true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    this,
                    "No hay una aplicación disponible para abrir este enlace.",
                    Toast.LENGTH_LONG
            ).show();
        }
        return true;
    }

    /**
     * Keeps the hosted page's scheme and host, replaces its path with descargas and the given
     * name, and clears query and fragment. Example: X.apk becomes /descargas/X.apk on that host,
     * handed to an external app.
     */
    private void openPublicDownload(String fileName) {
        Uri downloadUri = Uri.parse("https://web-tunnel.example/mantenimoto.html")
                .buildUpon()
                .path("/descargas/" + fileName)
                .query(null)
                .fragment(null)
                .build();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, downloadUri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    this,
                    "No hay una aplicación disponible para descargar el archivo.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Copies the bundled contact card into memory in 4 KiB chunks and passes it to saveBytesAsFile
     * under a fixed file name and the vCard type.
     */
    private void saveContactFile() {
        try (InputStream input = getAssets().open("www/alex.vcf");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            saveBytesAsFile(output.toByteArray(), "Alex.vcf", "text/vcard");
        } catch (IOException ignored) {
            Toast.makeText(this, "No se pudo preparar el archivo de contacto.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The bytes wait in pendingFile while the user picks a location. Only one save can be pending,
     * because a second call replaces the first call's bytes. If no app handles the create-document
     * screen, the bytes are dropped at once.
     */
    private void saveBytesAsFile(byte[] bytes, String fileName, String mimeType) {
        pendingFile = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            startActivityForResult(intent, CREATE_FILE);
        } catch (ActivityNotFoundException ignored) {
            pendingFile = null;
            Toast.makeText(
                    this,
                    "No hay una aplicación disponible para guardar el archivo.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, so after dialogs or other apps the page again fills the
        // screen, with bars hidden and layout under them.
        if (hasFocus) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PROFILE_PHOTO) {
            if (pendingPhotoSelection != null) {
                // The picker's callback is answered even on cancel, with null, so the page's file
                // input can be used again; it is then cleared.
                Uri[] result = resultCode == RESULT_OK && data != null && data.getData() != null
                        ? new Uri[]{data.getData()}
                        : null;
                pendingPhotoSelection.onReceiveValue(result);
                pendingPhotoSelection = null;
            }
            return;
        }
        // Only a successful save with a chosen document reaches the write.
        if (requestCode != CREATE_FILE || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }

        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
            // A null stream and missing bytes both become an IOException, so they share the
            // failure toast; finally releases the bytes whether or not the write worked.
            if (output == null || pendingFile == null) {
                throw new IOException("No se pudo abrir el archivo de destino.");
            }
            output.write(pendingFile);
            Toast.makeText(this, "Archivo guardado.", Toast.LENGTH_SHORT).show();
        } catch (IOException ignored) {
            Toast.makeText(this, "No se pudo guardar el archivo.", Toast.LENGTH_LONG).show();
        } finally {
            pendingFile = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Each activity instance has its own API thread, so a recreated activity would otherwise
        // leave the old one running. Requests already queued still finish.
        gameBridge.apiExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history before leaving the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge for the hosted page. The installation id is given only while that page is showing,
     * and file saving turns a page request into a create-document flow on the UI thread.
     */
    private class MantenimotoBridge {
        // Las notificaciones push aún no están disponibles.
        @JavascriptInterface
        public boolean isPushAvailable() {
            isTrustedMantenimotoPage();
            return false;
        }

        @JavascriptInterface
        public String getInstallationId() {
            return isTrustedMantenimotoPage() ? MainActivity.this.getInstallationId() : "";
        }

        @JavascriptInterface
        public void enablePushNotifications() {
            // Bridge calls arrive on a WebView background thread, so work that touches the
            // activity or the WebView moves to the UI thread.
            runOnUiThread(MainActivity.this::requestPushPermission);
        }

        @JavascriptInterface
        public void syncPushToken() {
            runOnUiThread(() -> isTrustedMantenimotoPage());
        }

        @JavascriptInterface
        public void saveTextFile(String fileName, String contents) {
            if (fileName == null || contents == null) {
                runOnUiThread(() -> Toast.makeText(
                        MainActivity.this,
                        "No se pudo preparar el archivo.",
                        Toast.LENGTH_LONG
                ).show());
                return;
            }

            // Each character outside letters, digits, dot, underscore and dash becomes an
            // underscore; for example mi lista?.txt becomes mi_lista_.txt. The name is only a
            // suggestion in the create-document screen.
            final String safeName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            runOnUiThread(() -> saveBytesAsFile(
                    contents.getBytes(StandardCharsets.UTF_8),
                    safeName,
                    "text/plain"
            ));
        }
    }
}
