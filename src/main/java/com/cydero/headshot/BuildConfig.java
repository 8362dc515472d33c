package com.cydero.headshot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydero.headshot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "releaseSettingsPlayStore";
  public static final int VERSION_CODE = 500105358;
  public static final String VERSION_NAME = "38.4.1.105358";
  public static final String BUILD_NAME = "External_AppStore";
  public static final String FLAVOR_storeType = "playStore";
  public static final String FLAVOR_usage = "releaseSettings";
}
