/*
 * Hands each received broadcast to the expansion downloader library, which starts
 * APKExpansionService only if a download is still required.
 */
package com.evrevel.igl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class APKExpansionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, APKExpansionService.class);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      // A refused service start puts the activity's button into its paused state.
      Activity.instance.setButtonPausedState(true);
    }
  }

}
