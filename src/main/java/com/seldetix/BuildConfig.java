package com.seldetix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldetix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.20";
  public static final String APP_NAME = "SeldeTix";
  public static final String API_URL = System.getProperty("seldetix.api_url", "https://www.webapp.example/api/");
  public static final String WEB_URL = "https://www.webapp.example/";
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
