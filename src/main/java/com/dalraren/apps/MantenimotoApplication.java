/*
 * Application subclass whose startup only runs the platform's default onCreate behaviour.
 */
package com.dalraren.apps;

import android.app.Application;

/**
 * Base Application class.
 */
public class MantenimotoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
