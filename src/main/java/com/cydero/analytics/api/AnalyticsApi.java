package com.cydero.analytics.api;

import com.cydero.analytics.DeviceTokenListener;
import com.cydero.analytics.model.MessageDto;

/**
 * The collector's two calls.
 */
public interface AnalyticsApi {

    /**
     * Registers the device asynchronously; the listener gets the issued token or the failure.
     */
    void registerDevice(DeviceTokenListener registrationListener);

    /**
     * Sends one batch and blocks until the collector answers.
     *
     * @return whether the collector accepted the batch
     */
    boolean sendEventsBatch(MessageDto messageDto);
}
