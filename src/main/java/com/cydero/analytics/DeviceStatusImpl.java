/*
 * Reports connectivity from the system ConnectivityManager and leans towards connected when no
 * answer can be had. Only a confirmed lack of an active connected network blocks a flush.
 */
package com.cydero.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydero.analytics.util.LogUtils;

/**
 * Asks the ConnectivityManager for the active network. When the state cannot be read (no service,
 * no permission) the device counts as connected, so a flush is still tried.
 */
class DeviceStatusImpl implements DeviceStatus {
  private final Context context;

  DeviceStatusImpl(Context context) {
    this.context = context;
  }

  @Override public boolean isConnected() {
    try {
      ConnectivityManager manager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A device without the connectivity service cannot be checked, so it counts as online.
      if (manager == null) {
        return true;
      }
      NetworkInfo networkInfo = manager.getActiveNetworkInfo();
      // No active network, or one that is not yet connected, reads as disconnected.
      return networkInfo != null && networkInfo.isConnected();
    } catch (SecurityException e) {
      LogUtils.logException(e, "Cannot read the network state");
      return true;
    }
  }
}
