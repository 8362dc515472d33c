/*
 * Static helpers for device, locale, time, storage, clipboard, dialog, e-mail and TLS socket
 * services, plus declarations of native methods. init() must run first, after Application.instance
 * and Activity.instance exist. It caches system service handles in static fields that many other
 * methods use, and it loads or creates three identifiers kept in the "UUIDs" preferences file. Two
 * of those identifiers are filled on background threads, so their getters can return null or a
 * previously stored value right after startup. Methods that touch the UI post work through
 * Activity.instance, and the modal dialogs block the calling worker thread on that object's
 * monitor until a button is pressed.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.LocaleList;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.evrevel.client.Application;
import com.evrevel.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Helper {
  final static String TAG = "Helper";

  /**
   * Return codes of getIsInternetConnection.
   */
  public static final int INTERNET_NO_CONNECTION = 0;
  public static final int INTERNET_WIFI = 1;
  public static final int INTERNET_MOBILE = 2;

  /**
   * Format selectors for getDate; values outside 0..6 fall back to the short-date-plus-time
   * layout.
   */
  public static final int DATE_FORMAT_SHORT_AND_TIME = 0;
  public static final int DATE_FORMAT_SHORT = 1;
  public static final int DATE_FORMAT_MEDIUM_AND_TIME = 2;
  public static final int DATE_FORMAT_MEDIUM = 3;
  public static final int DATE_FORMAT_LONG_AND_TIME = 4;
  public static final int DATE_FORMAT_LONG = 5;
  public static final int NO_DATE_AND_TIME = 6;

  /**
   * Button constants are single bits, so combinations are built with bitwise OR:
   * DIALOG_BUTTON_OK_CANCEL is 0x2 | 0x4 = 6 and DIALOG_BUTTON_YES_NO_CANCEL is 0x8 | 0x10 | 0x4 =
   * 0x1C; DIALOG_BUTTON_ERROR (-1) lies outside that bit space.
   */
  public static final int DIALOG_BUTTON_ERROR = -1;

  public static final int DIALOG_BUTTON_NONE = 0x00000000;
  public static final int DIALOG_BUTTON_OK = 0x00000002;
  public static final int DIALOG_BUTTON_CANCEL = 0x00000004;
  public static final int DIALOG_BUTTON_OK_CANCEL = 0x00000006;

  public static final int DIALOG_BUTTON_YES = 0x00000008;
  public static final int DIALOG_BUTTON_NO = 0x00000010;
  public static final int DIALOG_BUTTON_YES_NO = DIALOG_BUTTON_YES | DIALOG_BUTTON_NO;

  public static final int DIALOG_BUTTON_RETRY = 0x00000020;
  public static final int DIALOG_BUTTON_RETRY_CANCEL = DIALOG_BUTTON_RETRY | DIALOG_BUTTON_CANCEL;
  public static final int DIALOG_BUTTON_YES_NO_CANCEL = DIALOG_BUTTON_YES | DIALOG_BUTTON_NO | DIALOG_BUTTON_CANCEL;

  public static final int DIALOG_BUTTON_ABORT = 0x00000040;
  public static final int DIALOG_BUTTON_IGNORE = 0x00000080;
  public static final int DIALOG_BUTTON_ABORT_IGNORE = DIALOG_BUTTON_ABORT | DIALOG_BUTTON_IGNORE;
  public static final int DIALOG_BUTTON_ABORT_RETRY_IGNORE = DIALOG_BUTTON_ABORT | DIALOG_BUTTON_RETRY | DIALOG_BUTTON_IGNORE;

  public static final int DIALOG_BUTTON_QUIT = 0x00000100;
  public static final int DIALOG_BUTTON_SUPPORT = 0x00000200;
  public static final int DIALOG_BUTTON_SUPPORT_QUIT = DIALOG_BUTTON_SUPPORT | DIALOG_BUTTON_QUIT;

  /**
   * System service handles set by init(); they stay null until it runs, so calling methods that
   * use them earlier throws NullPointerException.
   */
  public static AlarmManager alarmManager = null;
  public static PackageManager packageManager = null;
  public static AudioManager audioManager = null;
  public static NotificationManager notificationManager = null;
  public static ActivityManager activityManager = null;
  public static ConnectivityManager connectivityManager = null;
  public static TelephonyManager telephonyManager = null;
  public static ClipboardManager clipboardManager = null;
  public static String packageName = null;

  /**
   * Identifiers loaded or created by init(). UUID is set synchronously, while UDID and ADID may be
   * assigned later from background threads; they are plain static fields with no volatile or
   * locking.
   */
  public static String UUID = null;
  public static String UDID = null;
  public static String ADID = null;
  public static final String UUID_PREF_KEY = "UUID_key";
  public static final String UDID_PREF_KEY = "UDID_key";
  public static final String ADID_PREF_KEY = "ADID_key";

  public static boolean AccelerometerEnabled = false;

  /**
   * Needs both Application.instance and Activity.instance: the PackageManager, AlarmManager and
   * NotificationManager come from the activity, the other services from the application.
   */
  public static void init() {
    packageName = Application.instance.getApplicationInfo().packageName;
    activityManager = (ActivityManager)Application.instance.getSystemService(Context.ACTIVITY_SERVICE);
    packageManager = Activity.instance.getPackageManager();
    audioManager = (AudioManager)Application.instance.getSystemService(Context.AUDIO_SERVICE);
    alarmManager = (AlarmManager)Activity.instance.getSystemService(Context.ALARM_SERVICE);
    notificationManager = (NotificationManager)Activity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    connectivityManager = (ConnectivityManager)Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    telephonyManager = (TelephonyManager)Application.instance.getSystemService(Context.TELEPHONY_SERVICE);
    clipboardManager = (ClipboardManager)Application.instance.getSystemService(Context.CLIPBOARD_SERVICE);

    // All three identifiers share this private preferences file, so they survive restarts;
    // clearing app data makes them regenerate.
    final SharedPreferences pref = Application.instance.getSharedPreferences("UUIDs", Context.MODE_PRIVATE);

    UUID = pref.getString(UUID_PREF_KEY, null);
    // First launch only: a random type-4 UUID is generated and written asynchronously with
    // apply(), while the in-memory value is usable at once.
    if(UUID == null) {
      UUID = createUUID();
      SharedPreferences.Editor editor = pref.edit();
      editor.putString(UUID_PREF_KEY, UUID);
      editor.apply();
    }

    UDID = pref.getString(UDID_PREF_KEY, null);
    // The device ID is resolved on a separate thread and only when none is stored, so getUDID()
    // returns null on first launch until that thread finishes.
    if(UDID == null) {
      new Thread(TAG + ".init():UDID") {
        @SuppressLint("TrulyRandom")
        public void run() {
          UDID = android.provider.Settings.Secure.getString(Application.instance.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
          // Falls back to a random hex value when the system ID is missing, equals one specific
          // fixed value, or is shorter than 15 characters. BigInteger.toString(16) drops leading
          // zeros, so the fallback has up to 16 hex digits and can be shorter.
          if(UDID == null || UDID.equals("9774d56d682e549c") || UDID.length() < 15) {
            UDID = new BigInteger(64, new SecureRandom()).toString(16);
          }
          SharedPreferences.Editor editor = pref.edit();
          editor.putString(UDID_PREF_KEY, UDID);
          editor.apply();
        }
      }.start();
    }

    ADID = pref.getString(ADID_PREF_KEY, null);
    // Unlike the other identifiers, the advertising ID is fetched again on every init(); until the
    // thread completes, ADID holds the value stored on the previous run, or null.
    new Thread(TAG + ".init():ADID") {
      public void run() {
        AdvertisingIdClient.Info adInfo = null;
        try {
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.instance);
        }
        catch (final IOException ioExceptionUnavailible) {
          // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
        }
        catch (final GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException notAvailibleGPS) {
          // Google Play services is not available entirely.
        }
        catch (final Exception except) {
          // some unknown error, ignored
        }
        // Any exception above leaves adInfo null, so the stored value is kept rather than
        // overwritten.
        if(adInfo != null) {
          ADID = adInfo.getId();
          SharedPreferences.Editor editor = pref.edit();
          editor.putString(ADID_PREF_KEY, ADID);
          editor.apply();
        }
      }
    }.start();
  }

  public static String getPackageName() {
    return packageName;
  }

  @NonNull
  public static String getDataDirectory() {
    // Returns the system data partition path, not the app's own directory, and unlike the other
    // path getters it has no trailing slash.
    File dataDir = Environment.getDataDirectory();
    return dataDir.getAbsolutePath();
  }

  public static String getAPKPath() {
    return Application.instance.getApplicationInfo().sourceDir;
  }

  public static String getAPKExpansionPath() throws PackageManager.NameNotFoundException {
    int versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;

    // Builds the main expansion file path from package and version code; for example, package a.b
    // with versionCode 12 gives <external storage>/Android/obb/a.b/main.12.a.b.obb.
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb";
  }

  public static String getFilesPath() {
    // getDir creates the folder if needed and gives a private directory distinct from
    // getFilesDir(), which getDocumentsPath uses. The path getters here end in '/' so callers can
    // append file names directly.
    File outDir = Application.instance.getDir("files", Context.MODE_PRIVATE);
    return outDir.getAbsolutePath() + "/";
  }

  public static String getExternalFilesPath() {
    File outDir = Environment.getExternalStorageDirectory();
    return outDir.getAbsolutePath() + "/";
  }

  public static String getDocumentsPath() {
    File outDir = Application.instance.getFilesDir();
    return outDir.getAbsolutePath() + "/";
  }

  public static String getLibraryPath() {
    File outDir = Application.instance.getDir("lib", Context.MODE_PRIVATE);
    return outDir.getAbsolutePath() + "/";
  }

  public static String getCachePath() {
    File outDir = Application.instance.getCacheDir();
    return outDir.getAbsolutePath() + "/";
  }

  public static String getAppName() throws PackageManager.NameNotFoundException {
    return (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
  }

  public static int getVersionCode() throws PackageManager.NameNotFoundException {
    return packageManager.getPackageInfo(packageName, 0).versionCode;
  }

  public static String getAppVersion() throws PackageManager.NameNotFoundException {
    return getAppVersion(packageManager);
  }

  public static String getAppVersion(PackageManager pm) throws PackageManager.NameNotFoundException {
    String version = pm.getPackageInfo(packageName, 0).versionName;

    // Keeps everything before the last dot: "1.2.3" becomes "1.2", "2.0" becomes "2", and a name
    // with no dot is returned unchanged.
    int dot = version.lastIndexOf('.');
    if(dot != -1)
      version = version.substring(0, dot);

    return version;
  }

  public static boolean isLowMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(mi);
    return mi.lowMemory;
  }

  public static long getAvailableMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(mi);

    // availMem is in bytes.
    return mi.availMem;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static long getTotalMemory() {
    // totalMem exists from API 16; older systems parse /proc/meminfo instead.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(mi);

      Log.d(TAG, Long.toString(mi.totalMem));

      return mi.totalMem;
    }

    long totalBytes = 0;

    try {
      BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
      // Note:  Read the 1st line. It should be the total memory of the device.
      // Example:
      // MemTotal:        3076436 kB

      String line = reader.readLine();
      Log.d(TAG, line);

      reader.close();

      // parse the amount of kB from the line.
      String[] toks = line.split("\\s+");/* This splits up the line read into tokens w/o whitespace. */
      // With the sample line, toks[1] is 3076436, giving 3076436 * 1024 = 3150270464 bytes.
      totalBytes = Integer.valueOf(toks[1]); /* [0] = MemTotal: [1] = <Amount> [2] = kB */
      totalBytes *= 1024; /* Convert kB into bytes. */
    } catch (IOException e) {
      // If the file cannot be read, a fixed 256 MiB (268435456 bytes) is reported.
      totalBytes = 1024 * 1024 * 256;
    }

    return totalBytes;
  }

  public static long getUsedMemory() {
    int pid = android.os.Process.myPid();
    int[] pids = new int[] {pid};
    Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

    // Covers only this process, and getTotalPrivateDirty is in kilobytes, unlike the byte counts
    // from getAvailableMemory and getTotalMemory.
    return memoryInfo[0].getTotalPrivateDirty();
  }

  public static String getOpenURL() {
    Intent intent = Activity.instance.getIntent();

    // Priority is the intent's data URI, then a string extra named "URL", else an empty string, so
    // the result is never null.
    Uri uri = intent.getData();
    if(uri == null) {
      Bundle extras = intent.getExtras();
      if(extras != null) {
        String openURL = extras.getString("URL");
        if(openURL != null)
          return openURL;
      }
      return "";
    }

    return uri.toString();
  }

  public static void getPhoneContacts() {
  }

  public static void getEmailContacts() {
  }

  public static native void onGetPhoneContacts(String[] names, String[] phones);
  public static native void onGetEmailContacts(String[] names, String[] emails);

  public static String getCurrentLanguage() {
    Configuration config = Resources.getSystem().getConfiguration();

    // From API 24 the first entry of the user's locale list is used; older versions read the
    // single configuration locale.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList locales = config.getLocales();
      // Language part only, e.g. "en"; getLocale returns the full form such as "en_US".
      return locales.get(0).getLanguage();
    }
    else {
      return config.locale.getLanguage();
    }
  }

  public static String getLocale() {
    Configuration config = Resources.getSystem().getConfiguration();

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList locales = config.getLocales();
      return locales.get(0).toString();
    }
    else {
      return config.locale.toString();
    }
  }

  public static String[] getLocaleList() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Configuration config = Resources.getSystem().getConfiguration();
      LocaleList locales = config.getLocales();
      String[] out = new String[locales.size()];
      for(int i = 0; i < locales.size(); ++ i) {
        out[i] = locales.get(i).toString();
      }
      return out;
    }

    // Before API 24 the list holds just the one current locale.
    return new String[] {getLocale()};
  }

  public static String getCountryCode() {
    Configuration config = Resources.getSystem().getConfiguration();

    // Country part only, e.g. "US" for en_US; it is an empty string when the locale has no region.
    return config.locale.getCountry();
  }

  // localisation

  public static char getDecimalSeparator() {
    // The result is always in the printable ASCII range 32..126: a separator of 160 becomes a
    // space (32), and any other value outside that range becomes '.' (46).
    char sep = new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator();

    if(sep == 160) // default unicode non-breaking space to java space
      sep = 32;
    else if(sep < 32 || sep > 126) { // anything outside printable ASCII falls back to '.'
      Log(TAG, "LOCALE: unhandled decimal separator: " + sep);
      sep = 46;
    }

    return sep;
  }

  public static char getGroupingSeparator() {
    // Same ASCII clamping as getDecimalSeparator, but unhandled values fall back to ',' (44).
    char sep = new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator();

    if(sep == 160) // default unicode non-breaking space to java space
      sep = 32;
    else if(sep < 32 || sep > 126) {
      Log(TAG, "LOCALE: unhandled digit grouping separator: " + sep);
      sep = 44;
    }

    return sep;
  }

  /**
   * timestamp is in milliseconds since the epoch. It is rendered in the default time zone using
   * the user's system date and time settings.
   */
  public static String getDate(long timestamp, int format) {
    Date dt = new Date(timestamp);
    java.text.DateFormat dateFormat;
    boolean wantTime = true;

    switch(format) {
      // Unknown format values fall through to the short date with time.
      default:
      case DATE_FORMAT_SHORT_AND_TIME:
        dateFormat = DateFormat.getDateFormat(Application.instance);
        break;

      case DATE_FORMAT_SHORT:
        dateFormat = DateFormat.getDateFormat(Application.instance);
        wantTime = false;
        break;

      case DATE_FORMAT_MEDIUM_AND_TIME:
        dateFormat = DateFormat.getMediumDateFormat(Application.instance);
        break;

      case DATE_FORMAT_MEDIUM:
        dateFormat = DateFormat.getMediumDateFormat(Application.instance);
        wantTime = false;
        break;

      case DATE_FORMAT_LONG_AND_TIME:
        dateFormat = DateFormat.getLongDateFormat(Application.instance);
        break;

      case DATE_FORMAT_LONG:
        dateFormat = DateFormat.getLongDateFormat(Application.instance);
        wantTime = false;
        break;

      case NO_DATE_AND_TIME:
        // Despite its name, this case returns the time of day alone, without the date.
        return DateFormat.getTimeFormat(Application.instance).format(dt);
    }

    // Date and time are joined with a single space.
    if(wantTime)
      return dateFormat.format(dt) + " " + DateFormat.getTimeFormat(Application.instance).format(dt);
    else
      return dateFormat.format(dt);
  }

  /**
   * Produces 24 hour labels by formatting instants one hour apart on the epoch day, so the labels
   * follow the user's 12- or 24-hour setting.
   */
  public static String[] getTimeList() {
    long step = 1000 * 60 * 60; // one hour in milliseconds
    long start = -TimeZone.getDefault().getRawOffset(); // local midnight of the epoch day
    // Adding a day keeps the left operand non-negative for any raw offset, because Java's % keeps
    // the sign of the dividend. For whole-hour zones offset is 0 and start stays at local
    // midnight. For UTC+5:30, start is -19800000, offset is 66600000 % 3600000 = 1800000, and
    // start moves on by 1800000 to -18000000, which formats as 00:30.
    long offset = (start + 1000 * 60 * 60 * 24) % step;

    start += (offset > 0) ? step - offset : 0;
    // If the epoch day itself falls in daylight time, the formatter adds the daylight hour, so
    // start is moved back one step to cancel it.
    if(TimeZone.getDefault().inDaylightTime(new Date(0)))
      start -= step;

    java.text.DateFormat timeFormat = DateFormat.getTimeFormat(Application.instance);
    String[] out = new String[24];

    for(int i = 0; i < 24; ++ i, start += step) {
      Date dt = new Date(start);
      out[i] = timeFormat.format(dt);
    }

    return out;
  }

  // phone/system info

  public static String getDeviceName() {
    return Build.DEVICE;
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  public static String getDeviceHardware() {
    return Build.HARDWARE;
  }

  public static String getDeviceVendor() {
    return Build.MANUFACTURER;
  }

  public static String getDeviceCarrier() {
    return telephonyManager.getNetworkOperatorName();
  }

  public static String getDeviceModelNoSpaces() {
    // Only plain spaces are removed; "ABC 12" becomes "ABC12".
    return getDeviceModel().replace(" ", "");
  }

  public static String getDeviceProduct() {
    return Build.PRODUCT;
  }

  public static String getSystemVersion() {
    return Build.VERSION.RELEASE;
  }

  public static int getAPILevel() {
    return Build.VERSION.SDK_INT;
  }

  public static String getShortTimeZone() {
    // Names are always in English and always the standard-time variant (daylight=false), even
    // while DST is in effect.
    return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
  }

  public static String getLongTimeZone() {
    return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
  }

  public static String getTimeZoneDetails() {
    String details = "";

    details += TimeZone.getDefault().getID();
    details += " (" + getShortTimeZone() + ") ";
    // This is the raw standard offset in seconds, without DST; a zone at UTC+1 yields "<id>
    // (<short name>) offset 3600".
    details += "offset " + (TimeZone.getDefault().getRawOffset() / 1000);

    return details;
  }

  public static int getTimeZoneOffset() {
    TimeZone tz = TimeZone.getDefault();

    // Seconds east of UTC, including DST when it is active now: a raw offset of 3600000 ms with
    // 3600000 ms of savings gives 7200; outside DST the same zone gives 3600.
    if(tz.useDaylightTime() && tz.inDaylightTime(new Date())) {
      int offset = tz.getRawOffset() + tz.getDSTSavings();

      return offset / 1000;
    }

    return tz.getRawOffset() / 1000;
  }

  public static int getDaylightSavingsOffset() {
    TimeZone tz = TimeZone.getDefault();

    // Returns 0 whenever DST is not active now, so getTimeZoneOffset() minus this value gives the
    // raw offset in seconds.
    if(tz.useDaylightTime() && tz.inDaylightTime(new Date())) {
      int offset = tz.getDSTSavings();

      return offset / 1000;
    }

    return 0;
  }

  public static boolean hasSmsSupport() {
    return false;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static boolean sendSms(String[] destination, String message) {
    return true;
  }

  // UUID

  public static String createUUID() {
    return java.util.UUID.randomUUID().toString();
  }

  public static String getUUID() {
    return UUID;
  }

  public static String getUDID() {
    return UDID;
  }

  public static String getADID() {
    return ADID;
  }

  // preference

  public static void setSharedPreference(String name, String key, String value) {
    // Writes asynchronously via apply(); an immediate getSharedPreference still sees the new
    // value, because apply updates the in-memory copy first.
    Application.instance.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
  }

  public static String getSharedPreference(String name, String key) {
    // Returns null when the key is absent.
    return Application.instance.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
  }

  // system

  public static int getIsInternetConnection() {
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

    // A network that is still CONNECTING already counts as available.
    if(activeNetwork != null &&
        ((activeNetwork.getState() == NetworkInfo.State.CONNECTING) || (activeNetwork.getState() == NetworkInfo.State.CONNECTED))) {
      if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
        return INTERNET_WIFI;
      // Any other active network type, such as Ethernet, reports no connection.
      if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
        return INTERNET_MOBILE;
    }

    return INTERNET_NO_CONNECTION;
  }

  public static void terminateProcess() {
    int pid = android.os.Process.myPid();
    // Ends this process at once, and no activity lifecycle callbacks run.
    android.os.Process.killProcess(pid);
  }

  public static void killGame() {
    // crashes on purpose with a NullPointerException
    Log.d(TAG, ((String)null).concat(null));
  }

  // android specific

  public static void moveTaskToBackground() {
    // Posted to the UI thread, so this returns before the task has moved.
    Activity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Passing true moves the task back even when this activity is not the root of its task.
        Activity.instance.moveTaskToBack(true);
      }
    });
  }

  /**
   * The parameter shadows the packageName field, so this checks the given package, not this app.
   */
  public static boolean isAppInstalled(String packageName) {
    try {
      packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      return true;
    }
    catch(PackageManager.NameNotFoundException ex) {
      return false;
    }
  }

  public static boolean isUiThread() {
    // Looper.isCurrentThread exists from API 23; earlier versions compare loopers, which gives the
    // same answer.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Looper.getMainLooper().isCurrentThread();
    else
      return Looper.myLooper() == Looper.getMainLooper();
  }

  public static void startActionView(String uri) {
    // Opens the URI with any app that handles ACTION_VIEW; when none exists, the call does
    // nothing.
    try {
      Activity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    catch(ActivityNotFoundException e) {
      // do nothing
    }
  }

  public static void openSettings() {
    Activity.instance.openSettings();
  }

  /**
   * Shows a one-button ASSERT or ERROR dialog. The terminate flag only changes the title and
   * button text, and pressing the button just wakes the waiting caller.
   */
  private static void showModal(final boolean terminate, @NonNull final String tag, @Nullable final String message) {
    Runnable runnable = new Runnable() {
      @SuppressWarnings("unused")
      @Override
      public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);

        final AlertDialog.Builder result = builder.setCancelable(false)
            .setTitle((terminate) ? "ASSERT" : "ERROR")
            .setMessage(tag + "\n" + message)
            .setNegativeButton((terminate) ? "ABORT" : "IGNORE", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                synchronized(Activity.instance) {
                  Activity.instance.notify();
                }
              }
            });

        AlertDialog dialog = result.create();
        dialog.show();
      }
    };

    // the dialog is only shown when called off the UI thread, which then waits for it
    if(!isUiThread()) {
      // The monitor is taken before posting, so the click handler, which must lock the same object
      // to notify, cannot call notify before wait() begins; wait() releases the lock while
      // blocked.
      synchronized(Activity.instance) {
        Activity.instance.runOnUiThread(runnable);
        try {
          // An interrupt ends the wait early, and the method returns while the dialog may still be
          // on screen.
          Activity.instance.wait();
        }
        catch(InterruptedException e) {
          // do nothing
        }
      }
    }
  }

  /**
   * Returns the index in buttons of the pressed button. buttons[0] takes the negative slot; with
   * two entries buttons[1] is positive; with three or more, buttons[1] is neutral and buttons[2]
   * positive, and further entries are not shown.
   */
  private static int showModal(@NonNull final String title, final String[] buttons, @NonNull final String tag, @Nullable final String message) {
    // A one-element array lets the anonymous listener hand its result back to this frame.
    final int[] result = new int[1];

    Runnable runnable = new Runnable() {
      private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          int resultButton = DIALOG_BUTTON_ERROR;

          switch(which) {
            case DialogInterface.BUTTON_NEUTRAL:
              resultButton = 1;
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              resultButton = 0;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // The positive slot holds the second button when only two exist, else the third:
              // {"No","Yes"} returns 1 for Yes, while {"Abort","Retry","Ignore"} returns 2 for
              // Ignore.
              resultButton = (buttons.length == 2) ? 1 : 2;
              break;
          };

          // Writing under the monitor before notify makes the value visible to the woken caller.
          synchronized(Activity.instance) {
            result[0] = resultButton;
            Activity.instance.notify();
          }
        }
      };

      @SuppressWarnings("unused")
      @Override
      public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);

        final AlertDialog.Builder result = builder
            .setCancelable(false)
            .setTitle(title)
            .setMessage(tag + "\n" + message)
            .setNegativeButton(buttons[0], dialogClickListener);

        if(buttons.length == 2)
          result.setPositiveButton(buttons[1], dialogClickListener);
        else if(buttons.length >= 3) {
          result.setNeutralButton(buttons[1], dialogClickListener);
          result.setPositiveButton(buttons[2], dialogClickListener);
        }

        AlertDialog dialog = result.create();
        dialog.show();
      }
    };

    // On the UI thread nothing is shown and the method returns 0, since blocking there would stall
    // the thread that must display the dialog.
    if(!isUiThread()) {
      synchronized(Activity.instance) {
        Activity.instance.runOnUiThread(runnable);
        try {
          Activity.instance.wait();
        } catch(InterruptedException e) {
          // do nothing
        }
      }
    }

    return result[0];
  }

  /**
   * Implemented in native code through JNI; the matching native library must be loaded before
   * these are called.
   */
  public static native String getCrashMessage();
  public static native long getCrashRealmId();
  public static native long getCrashUserId();

  public static native String getLoggerString();
  public static native String getCombatLoggerString();

  public static void Log(@NonNull final String tag, @Nullable final String message) {
    // String.valueOf turns a null message into the text "null" instead of throwing.
    Log.d(tag, String.valueOf(message));
  }

  public static void sendDialogResults(int result) {
    Application.onDialogCallback(result);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @SuppressWarnings("unused")
  public static boolean sendEmail(String[] destination, String title, String message, boolean isHtml) {
    // The ACTION_VIEW intent with a mailto: URI is handled by apps that accept mailto links;
    // recipients, subject and body are passed as extras.
    final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));

    emailIntent.putExtra(Intent.EXTRA_EMAIL, destination);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
    // The plain-text body is the message parsed as HTML, so markup becomes styled text even when
    // isHtml is false.
    emailIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(message));

    // EXTRA_HTML_TEXT exists from API 16, so raw HTML is attached only there, and only when the
    // caller sets isHtml.
    if(isHtml && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, message);

    try {
      Activity.instance.startActivity(emailIntent);
    } catch(ActivityNotFoundException ex) {
      // Returns false only when no app can handle the intent.
      return false;
    }
    return true;
  }

  // clipboard

  public static boolean clipboardHasText() {
    // Checks for any primary clip, not specifically for text.
    return clipboardManager.hasPrimaryClip();
  }

  public static String clipboardGetText() {
    // Precondition: a primary clip must exist, so check clipboardHasText() first, because
    // getPrimaryClip returns null otherwise. coerceToText also turns URI or intent items into
    // text.
    ClipData clipData = clipboardManager.getPrimaryClip();
    ClipData.Item item = clipData.getItemAt(0);

    return item.coerceToText(Application.instance).toString();
  }

  public static void clipboardSetText(final String text) {
    // Posted to the UI thread, so the clipboard is updated only after this method returns.
    Activity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ClipData.Item item = new ClipData.Item(text);

        String[] mimeTypes = new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipDescription clipDescription = new ClipDescription("plain text", mimeTypes);

        ClipData clipData = new ClipData(clipDescription, item);

        clipboardManager.setPrimaryClip(clipData);
      }
    });
  }

  // html

  @TargetApi(Build.VERSION_CODES.N)
  public static Spanned fromHtml(String html) {
    // Flag 0 is the legacy HTML mode, the same behaviour as the deprecated one-argument form used
    // below.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      return Html.fromHtml(html, 0);

    @SuppressWarnings("deprecation")
    Spanned spanned = Html.fromHtml(html);

    return spanned;
  }

  private static void javaCrash() {
    // Without an activity there is no UI thread handle to post to, so nothing happens.
    if(Activity.instance == null)
      return;

    Activity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // crashes on purpose with a NullPointerException
        ((String)null).concat(null);
      }
    });
  }

  public static Bitmap ConvertDrawableToBitmap(Drawable drawable) {
    // Renders at the drawable's intrinsic size in 32-bit ARGB; the bounds are reset to cover the
    // whole bitmap, which overwrites the drawable's earlier bounds.
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  public static Bitmap decompressImage(byte[] pngData) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    // Any format BitmapFactory can decode is accepted, not only PNG, and data it cannot decode
    // yields null.
    return BitmapFactory.decodeByteArray(pngData, 0, pngData.length, options);
  }

  // tls protocol

  static public TrustManager[] getTrustManagers(ByteBuffer[] certs) {
    // Builds trust managers that accept only the supplied certificates. Each buffer is parsed as
    // an X.509 certificate into an empty in-memory key store under the aliases "ca0", "ca1" and so
    // on, and any parse or key store error returns null.
    KeyStore keyStore;

    try {
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream and password creates an empty store, which must happen before
      // any entries can be set.
      keyStore.load(null, null);

      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      for(int i = 0; i < certs.length; ++ i) {
        InputStream caInput = new ByteBufferInputStream(certs[i]);
        Certificate ca = cf.generateCertificate(caInput);

        keyStore.setCertificateEntry("ca" + i, ca);
      }
    }
    catch(KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
      return null;
    }

    TrustManagerFactory tmf;

    try {
      tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
    }
    catch(NoSuchAlgorithmException | KeyStoreException ex) {
      return null;
    }

    return tmf.getTrustManagers();
  }

  /**
   * Timeouts are given in seconds. A connectTimeout of 0 waits without limit, and a readTimeout of
   * 0 or less leaves the socket's current read timeout unchanged.
   */
  static public Socket connectSocket(Socket socket, String hostname, short port, boolean https, TrustManager[] trustManagers, int connectTimeout, int readTimeout) throws IOException, NoSuchAlgorithmException, KeyManagementException {
    socket.connect(new InetSocketAddress(hostname, port), connectTimeout * 1000);
    if(readTimeout > 0)
      socket.setSoTimeout(readTimeout * 1000);

    if(https) {
      SSLContext sslcontext = SSLContext.getInstance("TLS");
      // Trust managers from getTrustManagers limit trust to those certificates, while null uses
      // the platform's default trust store.
      sslcontext.init(null, trustManagers, null);
      SSLSocketFactory factory = sslcontext.getSocketFactory();
      // Layers TLS over the already connected socket; with autoClose false, closing the TLS socket
      // does not close the plain one beneath it. The returned socket replaces the argument, so
      // callers must use the return value.
      socket = factory.createSocket(socket, hostname, port, false);
      // getSession starts the handshake if it has not run yet.
      SSLSession session = ((SSLSocket)socket).getSession();
      HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
      // An SSL socket does not check the host name on its own, so the default HTTPS verifier is
      // applied here; on a mismatch the socket is closed before the exception is thrown.
      if(!hv.verify(hostname, session)) {
        socket.close();
        throw new SSLHandshakeException("Incorrect hostname: " + session.getPeerPrincipal() + ", expected: " + hostname);
      }
    }

    return socket;
  }

  static public Pattern regexCompile(String pattern) {
    // Every pattern is compiled case-insensitive, and no other flags can be passed through this
    // helper.
    return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
  }

  static public String regexReplace(Pattern pattern, String input, String replacement) {
    Matcher regexMatcher = pattern.matcher(input);
    // Replaces every match; '$' and '\' in replacement are read as group references and escapes
    // under Matcher rules.
    return regexMatcher.replaceAll(replacement);
  }

  static public boolean regexMatches(Pattern pattern, String haystack) {
    Matcher regexMatcher = pattern.matcher(haystack);
    // find() matches anywhere in the string, so with the case-insensitive flag the pattern "ab"
    // matches "xABy"; add anchors to match the whole string.
    return regexMatcher.find();
  }

  private static void startGdbServer() {

  }
}
