/*
 * Reports device and app attributes, with each method reading its value independently from the
 * Android framework, the package manager or the Play Services advertising client. Lookups that can
 * fail catch the error, log it where shown, and fall back to null, or to -1 for the install time.
 * A few values are fixed constants.
 */
package com.cydero.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cydero.analytics.util.LogUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Get basic device properties, using reflection in cases where needed. See {@link com.google.android.gms.ads.identifier.AdvertisingIdClient}
 */
class DevicePropertiesProviderImpl implements DevicePropertiesProvider {


  private static final String PLATFORM = "android";
  private static final String OS = "android";
  private final Context context;

  public DevicePropertiesProviderImpl(Context context) {
    this.context = context;
  }

  @Override
  public String getSerial(){
    String serialNumber = null;
    try {
      // android.os.SystemProperties is a hidden platform class, so it is reached by reflection.
      // Any failure, including its absence, is logged and yields null.
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class);

      // The static get ignores its receiver, so the Class object passed here has no effect.
      serialNumber = (String) get.invoke(c, "ro.serialno");
    } catch (Exception e) {
      LogUtils.logException(e);
    }
    return serialNumber;
  }

  @Override
  public String getAndroidId() {
    return android.provider.Settings.Secure.getString(context.getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID);
  }

  @Override
  public String getModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Avoids repeating the maker's name. Manufacturer "foo" with model "foo X1" gives "Foo X1",
    // and model "X1" also gives "Foo X1" through the else branch. The prefix check is
    // case-sensitive.
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  @Override
  public String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  @Override
  public String getAppVersion() {
    String appVersion = null;
    String packageName = context.getPackageName();
    PackageInfo packageInfo = null;
    try {
      // Any failure, not only a missing package, leaves the version null.
      packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (Exception ex){
      // ignored, the version stays null
    }
    if (packageInfo != null) {
      appVersion = packageInfo.versionName;
    }
    return appVersion;
  }

  @Override public String getLocale() {
    return String.valueOf(Locale.getDefault());
  }

  @Override public String getBundle() {
    return context.getPackageName();
  }

  @Override
  public String getGoogleAdvertisingId(){
    try {
      // Loads the class without initializing it, only to check that it is on the classpath.
      // Without Play Services the method returns null before AdvertisingIdClient is touched, which
      // would otherwise raise a linkage error.
      Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient", false, getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      LogUtils.log("Google Play Services not available");
      // Google Play Services is not available
      return null;
    }

    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      String adId = adInfo.getId();
      adInfo.isLimitAdTrackingEnabled();
      return adId;
    } catch (Throwable e){
      LogUtils.logException(e);
    }
    return null;
  }
  @Override
  public String getImei() {
    return null;
  }
  @Override
  public String getMacAddress() {
    return null;
  }
  @Override
  public String getPlatform() {
    return PLATFORM;
  }

  @Override
  public String getOs() {
    return OS;
  }

  @Override
  public String getSdkVersion() {
    return "1.6.13";
  }

  @Override
  public long getInstallTime() {
    // firstInstallTime exists only from Gingerbread on, so older releases report -1.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      return -1;
    }
    PackageManager packageManager;
    try {
      packageManager =  context.getPackageManager();

      if (packageManager == null || context.getPackageName() == null) {
        return -1;
      }
      PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);

      if (info == null) {
        return -1;
      }
      return info.firstInstallTime;
    } catch (PackageManager.NameNotFoundException e) {
      LogUtils.logException(e);
    }
    return -1;
  }

  private <T> T getService(String serviceName){
    return (T)context.getSystemService(serviceName);
  }

  private static String capitalize(String s) {
    // Null or empty input gives an empty string; otherwise only the first character can change.
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }
}
