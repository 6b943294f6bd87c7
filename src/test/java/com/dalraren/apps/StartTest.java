package com.dalraren.apps;

import android.app.NotificationManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void mainActivityComesUpWithItsPageBridgesClientsAndChannel() throws Exception {
        assertTrue(activity.getApplication() instanceof MantenimotoApplication);
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        activity.getAssets().open("index.html").close();
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(webView.getJavascriptInterface("GameBridge"));
        assertNotNull(webView.getJavascriptInterface("MantenimotoBridge"));
        assertTrue(webView.getWebViewClient() instanceof NavigationWebViewClient);
        assertTrue(webView.getWebChromeClient() instanceof FileChooserChromeClient);
        assertNotNull(webView.getDownloadListener());
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("mantenimoto_notifications"));
    }
}
