/*
 * A single-method callback that receives the details of each tracked payment as a PaymentInfo.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.PaymentInfo;

/**
 * Told by {@link PaymentNotifier} of each successful payment tracked.
 */
public interface PaymentNotificationListener {
    void receivePaymentNotification(PaymentInfo paymentInfo);
}
