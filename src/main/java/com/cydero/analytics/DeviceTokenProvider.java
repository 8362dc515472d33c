package com.cydero.analytics;

import com.cydero.analytics.api.AnalyticsApi;

/**
 * Holds the device token issued by the collector.
 */
interface DeviceTokenProvider {
  /**
   * The stored token, or null when the device was never registered.
   */
  String getDeviceToken();

  /**
   * Registers the device through the api, keeps the issued token and tells the listener, which
   * may be null.
   */
  void retrieveDeviceToken(AnalyticsApi api, DeviceTokenListener listener);
}
