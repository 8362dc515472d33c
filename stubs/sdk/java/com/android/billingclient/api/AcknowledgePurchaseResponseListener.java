// Stand-in for Play Billing's AcknowledgePurchaseResponseListener: answer to acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult result);
}
