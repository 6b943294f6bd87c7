/*
 * Feeds WebView navigation events to MainActivity. Each page start resets the two page-origin
 * flags that the bridges check, and each followed link is decided by the activity's
 * handleNavigation.
 */
package com.dalraren.apps;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class NavigationWebViewClient extends WebViewClient {
    final MainActivity activity;

    NavigationWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Uri configured = Uri.parse("https://web-tunnel.example/mantenimoto.html");
        Uri current = Uri.parse(url);
        // True only for an https page whose host matches the hosted page's host, compared
        // case-insensitively; a file page sets this false and the bundled flag true.
        activity.trustedMantenimotoPageLoaded = "https".equals(current.getScheme())
                && configured.getHost() != null && configured.getHost().equalsIgnoreCase(current.getHost());
        activity.bundledPageLoaded = "file".equals(current.getScheme());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return activity.handleNavigation(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return activity.handleNavigation(Uri.parse(url));
    }
}
