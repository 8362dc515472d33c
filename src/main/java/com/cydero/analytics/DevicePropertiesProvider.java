/*
 * Declares read-only facts about the device and the app. All are strings except the install time,
 * which is a long, so callers must check for null, or for -1, before using a value.
 */
package com.cydero.analytics;

/**
 * Facts about the device and the app; a getter answers null (or -1 for the install time) when
 * the fact is unknown.
 */
interface DevicePropertiesProvider {
  String getSerial();

  String getAndroidId();

  String getModel();

  String getOsVersion();

  String getAppVersion();

  String getLocale();

  String getBundle();

  String getGoogleAdvertisingId();

  String getImei();

  String getMacAddress();

  String getPlatform();

  String getOs();

  String getSdkVersion();

  long getInstallTime();
}
