/*
 * Fetches and keeps the device token. retrieveDeviceToken gives the api a wrapping listener that
 * checks the answer, stores the token under one fixed key and then passes the outcome on to the
 * caller's listener. getDeviceToken only reads that key, so it sees a token only after a
 * successful registration has stored one.
 */
package com.cydero.analytics;

import com.cydero.analytics.api.AnalyticsApi;
import com.cydero.analytics.util.LogUtils;

/**
 * Keeps the token the collector issued in a {@link DataRepository}, so it outlives the process.
 * Every retrieval registers the device again (which also refreshes the properties the collector
 * holds for it); the newly issued token replaces the stored one.
 */
class DeviceTokenProviderImpl implements DeviceTokenProvider {
  private static final String DEVICE_TOKEN_KEY = "device_token";

  private final DataRepository dataRepository;

  DeviceTokenProviderImpl(DataRepository dataRepository) {
    this.dataRepository = dataRepository;
  }

  @Override public String getDeviceToken() {
    return dataRepository.get(DEVICE_TOKEN_KEY);
  }

  /**
   * A registration that answers without a token counts as failed, and the stored token is kept.
   */
  @Override public void retrieveDeviceToken(AnalyticsApi api, final DeviceTokenListener listener) {
    api.registerDevice(new DeviceTokenListener() {
      @Override public void onDeviceTokenRetrieved(String newToken) {
        // An empty token is rejected like a null one and sent through the failure path, so the
        // caller gets onDeviceTokenFailed and the stored token is left unchanged.
        if (newToken == null || newToken.length() == 0) {
          onDeviceTokenFailed(new Throwable("Registration answered no token"));
          return;
        }
        // The token is stored before the caller is told, so a listener that calls getDeviceToken
        // already reads the new value.
        dataRepository.set(DEVICE_TOKEN_KEY, newToken);
        LogUtils.log("Device token retrieved: %s", newToken);
        // The caller's listener is optional, and both paths skip it when it is null.
        if (listener != null) {
          listener.onDeviceTokenRetrieved(newToken);
        }
      }

      @Override public void onDeviceTokenFailed(Throwable cause) {
        LogUtils.logException(cause, "Device registration failed");
        if (listener != null) {
          listener.onDeviceTokenFailed(cause);
        }
      }
    });
  }
}
