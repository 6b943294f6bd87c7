package com.dalraren.apps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewJobsTest extends AppTestBase {
    private static final String HOSTED = "https://web-tunnel.example/mantenimoto.html";

    private boolean navigate(String url) {
        return webView.getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the document picker that the app opened last, and returns its request. */
    private Intent pickDocument(Uri document, OutputStream output) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        shadowOf(activity.getContentResolver()).registerOutputStream(document, output);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        return request;
    }

    @Test
    public void linksLoadAssetPagesAndHandOnTheRest() {
        assertFalse(navigate("file:///android_asset/www/juego.html"));
        assertTrue(navigate("file:///android_asset/www/mantenimoto.html"));
        assertEquals(HOSTED, webView.getLastLoadedUrl());
        assertTrue(navigate("file:///android_asset/www/descargas/Mantenimoto-0.0.2.apk"));
        assertEquals("https://web-tunnel.example/descargas/Mantenimoto-0.0.4.apk",
                nextStarted().getData().toString());
        assertTrue(navigate("mailto:alex@example.com"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:alex@example.com", mail.getDataString());
    }

    @Test
    public void linksOutsideWwwAndUnknownSchemesAreBlocked() {
        assertTrue(navigate("file:///android_asset/index.html"));
        assertTrue(navigate("file:///data/data/com.dalraren.apps/shared_prefs/classic_heroes.xml"));
        assertTrue(navigate("intent://scan#Intent;scheme=zxing;end"));
        assertNull(nextStarted());
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
    }

    @Test
    public void onlyTheHostedHttpsPageIsTrusted() {
        WebViewClient client = webView.getWebViewClient();
        client.onPageStarted(view, HOSTED, null);
        assertTrue(activity.trustedMantenimotoPageLoaded);
        client.onPageStarted(view, "http://web-tunnel.example/mantenimoto.html", null);
        assertFalse(activity.trustedMantenimotoPageLoaded);
        client.onPageStarted(view, "https://otro.example/mantenimoto.html", null);
        assertFalse(activity.trustedMantenimotoPageLoaded);
    }

    @Test
    public void apkDownloadsOpenTheHostedFile() {
        webView.getDownloadListener().onDownloadStart("https://x.example/Classic-Heroes-0.0.4.apk", "", "", "", 0);
        assertEquals("https://web-tunnel.example/descargas/Classic-Heroes-0.0.4.apk", nextStarted().getDataString());
    }

    @Test
    public void contactFileIsWrittenToThePickedDocument() throws IOException {
        webView.getDownloadListener().onDownloadStart("file:///android_asset/www/alex.vcf", "", "", "text/vcard", 0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        assertEquals("Alex.vcf", pickDocument(Uri.parse("content://docs/alex.vcf"), written)
                .getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(activity.getAssets().open("www/alex.vcf").readAllBytes(), written.toByteArray());
        assertEquals("Archivo guardado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedWriteIsReported() {
        webView.getDownloadListener().onDownloadStart("file:///android_asset/www/alex.vcf", "", "", "text/vcard", 0);
        pickDocument(Uri.parse("content://docs/full"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disco lleno");
            }
        });
        assertEquals("No se pudo guardar el archivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profilePhotoReachesThePageOrNullOnCancel() {
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        webView.getWebChromeClient().onShowFileChooser(view, picked::set, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("image/*", target.getType());
        Uri photo = Uri.parse("content://media/foto/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked.get());

        webView.getWebChromeClient().onShowFileChooser(view, picked::set, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    @Test
    public void installationIdIsKeptAndOnlyGivenToTheTrustedPage() throws Exception {
        assertEquals("", call("MantenimotoBridge", "getInstallationId"));
        webView.getWebViewClient().onPageStarted(view, HOSTED, null);
        String id = (String) call("MantenimotoBridge", "getInstallationId");
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, call("MantenimotoBridge", "getInstallationId"));
    }

    @Test
    public void pushIsUnavailableAndEnablingAnswersWithTheReason() throws Exception {
        assertEquals(false, call("MantenimotoBridge", "isPushAvailable"));
        call("MantenimotoBridge", "enablePushNotifications");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.mantenimotoPushToken && window.mantenimotoPushToken(null,"
                + "\"No se puede activar push desde esta página.\");", webView.getLastEvaluatedJavascript());
        webView.getWebViewClient().onPageStarted(view, HOSTED, null);
        call("MantenimotoBridge", "enablePushNotifications");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.getLastEvaluatedJavascript().contains(
                "(null,\"Las notificaciones push todavía no están configuradas.\")"));
    }

    @Test
    public void textFileIsSavedUnderASafeName() throws Exception {
        call("MantenimotoBridge", "saveTextFile", "mi lista/1.txt", "hola, ñandú");
        shadowOf(Looper.getMainLooper()).idle();
        nextStarted(); // the picker, answered below through its result
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Intent save = pickDocument(Uri.parse("content://docs/lista"), written);
        assertEquals("mi_lista_1.txt", save.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", save.getType());
        assertEquals("hola, ñandú", written.toString(StandardCharsets.UTF_8));

        call("MantenimotoBridge", "saveTextFile", null, "texto");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se pudo preparar el archivo.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() {
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void focusMakesTheScreenImmersive() {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(0x1706, decor.getSystemUiVisibility());
    }
}
