/*
 * Lazily created singleton that hands each posted payment to every registered listener, in
 * registration order; a listener registered twice is called twice.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.PaymentInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentNotifier {

    private static PaymentNotifier instance;

    public static PaymentNotifier getInstance() {
        if (instance == null) {
            instance = new PaymentNotifier();
        }
        return instance;
    }

    /**
     * Copy-on-write iteration works on a snapshot, so a listener can register during a post
     * without disturbing that post.
     */
    private CopyOnWriteArrayList<PaymentNotificationListener> notificationListeners =
            new CopyOnWriteArrayList<PaymentNotificationListener>();

    public void postPaymentNotification(PaymentInfo paymentInfo) {
        for (PaymentNotificationListener listener : notificationListeners) {
            listener.receivePaymentNotification(paymentInfo);
        }
    }

    public void registerPaymentNotificationListener(PaymentNotificationListener listener) {
        notificationListeners.add(listener);
    }
}
