/*
 * Forwards analytics calls to the Cydero analytics library, unless the device is on a list of HTC
 * models. initialize decides the shared isEnabled flag. The other methods return early (or give an
 * empty token) when disabled, and otherwise log their input and pass it to Tracker.
 */
package com.evrevel.ext;

import android.os.Build;

import com.evrevel.igl.Application;
import com.evrevel.igl.Helper;
import com.cydero.analytics.Analytics;
import com.cydero.analytics.Tracker;

import java.util.HashMap;

public class Titan {

  private static boolean isEnabled = true;

  static public void initialize(String device_token) {
    String deviceModel = Build.DEVICE;

    // Analytics stays disabled on these HTC devices
    String[] htc = new String[] {
      "htc_m8",
      "htc_m8dug",
      "htc_m8wl",
      "htc_m8dwg",
      "htc_mecdwg",
      "htc_m8tl",
      "htc_m8qltuhl",
      "htc_melstuhl",
      "htc_m8qlul",
    };
    // isEnabled is recomputed for each entry, and the loop returns on the first match. So the flag
    // stays true only when no entry matches, and Analytics.initialize is skipped on listed
    // devices.
    for(String device : htc)
    {
      isEnabled = !device.equalsIgnoreCase(deviceModel);
      if (!isEnabled)
        return;
    }

    Analytics.initialize(Application.instance, device_token);
  }

  static public String getDeviceToken() {
    if (!isEnabled)
      return "";

    return Analytics.getInstance().getDeviceToken();
  }

  static public void trackAppOpen(String analytics_group_id, HashMap<String, Object> mParamsMap) {
    if (!isEnabled)
      return;

    Tracker.trackAppOpen(analytics_group_id, mParamsMap);
  }

  //
  // FTUE and Events
  //
  static public void trackFirstTimeExperienceFlow(int step_hash, boolean is_skip, boolean is_success, int step, HashMap<String, Object> mParamsMap) {
    if (!isEnabled)
      return;

    // Logging errors, such as a missing or non-Integer "type", are swallowed so that tracking
    // still goes ahead.
    try {
      int type = (Integer)mParamsMap.get("type");
      Helper.Log("IGL JAVA TITAN", "step_hash: " + Integer.toString(type) + "   step: " + Integer.toString(step_hash));
    } catch (Exception e) {}

    Tracker.trackFirstTimeExperienceFlow(step_hash, is_skip, is_success, step, mParamsMap);
  }

  static public void trackEvent(String name, HashMap<String, Object> mParamsMap) {
    if (!isEnabled)
      return;

    // A failure while building the log line is ignored; the event is still tracked.
    try {
      String params_as_string = mParamsMap.toString();
      Helper.Log("IGL JAVA TITAN", "event: " + name + " params: " + params_as_string);
    } catch (Exception e) {}

    Tracker.track(name, mParamsMap);
  }
}
