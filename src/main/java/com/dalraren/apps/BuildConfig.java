package com.dalraren.apps;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dalraren.apps.classicheroes";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "classicheroes";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.0.7";
  public static final boolean GAME_ONLY = true;
  public static final boolean START_AT_MANTENIMOTO = false;
  public static final String GAME_API_URL = "https://game-api.example";
  public static final String MANTENIMOTO_URL = "https://dev-tunnel.example/portal.html";
  public static final boolean FCM_ENABLED = false;
  public static final String FIREBASE_API_KEY = "";
  public static final String FIREBASE_APPLICATION_ID = "";
  public static final String FIREBASE_PROJECT_ID = "";
  public static final String FIREBASE_SENDER_ID = "";
}
