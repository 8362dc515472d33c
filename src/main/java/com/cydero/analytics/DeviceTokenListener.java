/*
 * A pair of callbacks for device registration: one takes the issued token and the other takes the
 * cause of the failure.
 */
package com.cydero.analytics;

/**
 * Told the outcome of a device token request.
 */
public interface DeviceTokenListener {
  void onDeviceTokenRetrieved(String newToken);

  void onDeviceTokenFailed(Throwable cause);
}
