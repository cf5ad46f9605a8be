package com.galletro.dustcompanion;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.dustcompanion";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.3.6";
  public static final String DEFAULT_SERVER_URL = "https://api.server.example";
}
