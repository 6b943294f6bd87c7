package com.dalraren.apps;

import android.view.ViewGroup;
import android.webkit.WebView;

import gameapi.GameApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: does the host's part (Android launching MainActivity) through Robolectric, with
 * the game API stand-in beside it. Not a test; run it with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        GameApiServer.start();
        System.out.println("Game API stand-in listening on " + GameApiServer.ADDRESS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ShadowWebView webView = shadowOf((WebView) content.getChildAt(0));
        System.out.println(activity.getApplication().getClass().getSimpleName() + " started "
                + activity.getClass().getSimpleName() + "; its WebView loaded " + webView.getLastLoadedUrl());
        for (String bridge : new String[]{"GameBridge", "MantenimotoBridge"}) {
            System.out.println("JavaScript bridge " + bridge + ": "
                    + (webView.getJavascriptInterface(bridge) != null ? "joined" : "missing"));
        }
    }
}
