package com.cylenex.syncapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cylenex.dropsync";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dropsync";
  public static final int VERSION_CODE = 7010586;
  public static final String VERSION_NAME = "2.7.24";
}
