package com.jalberix.wialon_client;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.trackerapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wialonLocal_whiteLabel_comExampleTrackerapp";
  public static final int VERSION_CODE = 1470;
  public static final String VERSION_NAME = "1.11.1470";
  public static final boolean IS_INTERNAL_GIS = true;
  public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
  public static final String MAPS_API = "Google";
  public static final boolean HAS_OUR_GOOGLE_KEY = false;
  public static final String MAP_NAME = "WebGIS";
  public static final boolean DASHBOARD_ENABLED = false;
  public static final String CUSTOM_MENU_ITEM = "";
  public static final String SDK_URL = null;
  public static final String HELP_URL = null;
  public static final String FEEDBACK_EMAIL = "feedback@support.example";
  public static final boolean TUTORIAL_ENABLED = false;
}
