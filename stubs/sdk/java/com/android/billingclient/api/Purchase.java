// Stand-in for Play Billing's Purchase: a purchase as the store hands it over; its fields are read from
// the original JSON (orderId, productId, purchaseTime, purchaseState, purchaseToken, acknowledged,
// obfuscatedAccountId), which is kept as given together with its signature.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase
{
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /** Starts from the JSON's "acknowledged"; the store sets it when the purchase is acknowledged. */
    volatile boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    /** "" when the JSON has no order id. */
    public String getOrderId()
    {
        return json.optString("orderId", "");
    }

    public List<String> getProducts()
    {
        // Reads only productId, so the list always has one entry, an empty string when the key is
        // missing; Play Billing also reads a productIds array and returns an empty list when
        // neither key is present.
        return Collections.singletonList(json.optString("productId"));
    }

    public long getPurchaseTime()
    {
        return json.optLong("purchaseTime", 0);
    }

    /** The JSON's purchaseState, compared with PurchaseState.PURCHASED; 0 when missing. */
    public int getPurchaseState()
    {
        return json.optInt("purchaseState", 0);
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken", "");
    }

    /** Null when the purchase flow was given no account id. */
    public AccountIdentifiers getAccountIdentifiers()
    {
        return json.has("obfuscatedAccountId") ? new AccountIdentifiers(json.optString("obfuscatedAccountId")) : null;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;

        private PurchaseState()
        {
        }
    }
}
