package com.dalraren.apps;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityComesUpWithItsPageBridgesClientsAndChannel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof MantenimotoApplication);
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView view = (WebView) content.getChildAt(0);
        ShadowWebView webView = shadowOf(view);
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
