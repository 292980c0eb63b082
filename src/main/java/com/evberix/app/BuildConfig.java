package com.evberix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evberix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2028;
  public static final String VERSION_NAME = "2.1.5";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "38354344353330";
}
