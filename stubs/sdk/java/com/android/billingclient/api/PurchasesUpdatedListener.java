// Stand-in for Play Billing's PurchasesUpdatedListener: the outcome of a launched purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
