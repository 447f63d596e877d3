package com.melrelia.messagingapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melrelia.messagingapp";
  public static final String BUILD_TYPE = "release";
  public static final String FAMSAFE_API_BASE_URL = "https://api.example/";
  public static final boolean FAMSAFE_RENEWABLE_SESSIONS = true;
  public static final int VERSION_CODE = 184;
  public static final String VERSION_NAME = "2.7.1";
}
