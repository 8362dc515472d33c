/*
 * Runs a browser login in a Custom Tab and hands its outcome to native code. logIn arms the
 * start_login flag and clears any saved deeplink, onNewIntent records the URI the activity is
 * reopened with, and the next onResume checks the flag: a deeplink with the logged-in prefix goes
 * to onLogIn, and anything else goes to onCancel.
 */
package com.evrevel.ext;

import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrevel.igl.Activity;

public class Cydero {

  private static Cydero instance = new Cydero();
  private static String deeplink = null;
  private static boolean start_login = false;

  public static void onResume () {
    // The flag is cleared before dispatch, so each logIn yields exactly one onLogIn or onCancel,
    // and later resumes do nothing.
    if (start_login) {
      start_login = false;
      if (deeplink != null && deeplink.startsWith("headshot://loggedin")) {
        onLogIn(deeplink);
      } else {
        onCancel();
      }
    }
  }

  public static void onNewIntent(Intent intent) {
    Uri data = intent.getData();
    if(data != null) {
      deeplink = data.toString();
    }
  }

  public static void logIn(String url) {
    start_login = true;
    // A deeplink left over from an earlier login must not count as the result of this one.
    deeplink = null;

    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
      .enableUrlBarHiding()
      .build();
    customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    customTabsIntent.launchUrl(Activity.instance, Uri.parse(url));
  }

  public static native void onLogIn(String result);
  public static native void onCancel();

}
