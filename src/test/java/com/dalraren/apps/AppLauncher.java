package com.dalraren.apps;

import gameapi.GameApiServer;

import org.junit.Test;

/**
 * The app's start: does the host's part (Android launching MainActivity) through Robolectric, with
 * the game API stand-in beside it. Not a test; run it with `mvn -B test -Dtest=AppLauncher`.
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void start() throws Exception {
        GameApiServer.start();
        System.out.println("Game API stand-in listening on " + GameApiServer.ADDRESS);
        System.out.println(activity.getApplication().getClass().getSimpleName() + " started "
                + activity.getClass().getSimpleName() + "; its WebView loaded " + webView.getLastLoadedUrl());
        for (String bridge : new String[]{"GameBridge", "MantenimotoBridge"}) {
            System.out.println("JavaScript bridge " + bridge + ": "
                    + (webView.getJavascriptInterface(bridge) != null ? "joined" : "missing"));
        }
    }
}
