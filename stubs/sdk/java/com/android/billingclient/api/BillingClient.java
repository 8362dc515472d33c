// Stand-in for Play Billing's BillingClient: connects at once; answers from the static test-side Store,
// which by default knows no product and owns nothing, so a purchase flow comes back USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient
{
    static final String TAG = "BillingClient";

    private static final int SERVICE_DISCONNECTED = -1;
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType()
        {
        }
    }

    public static final class FeatureType
    {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType()
        {
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the real builder needs it to reach the Play billing service.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        private Builder()
        {
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * No effect in this stub; the real call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    /** Connects and reports OK on the main looper. */
    public void startConnection(final BillingClientStateListener stateListener)
    {
        Log.d(TAG, "startConnection");
        // Always answers OK on the next main-looper turn and never calls
        // onBillingServiceDisconnected, unlike the real client, whose connection to Google Play
        // can fail or drop.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void endConnection()
    {
        Log.d(TAG, "endConnection");
        // Only drops the ready flag, so a later startConnection works again here; the real client,
        // once ended, cannot be reused and a new one must be built.
        ready = false;
    }

    public boolean isReady()
    {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        if (!ready)
            return new BillingResult(SERVICE_DISCONNECTED);
        if (FeatureType.SUBSCRIPTIONS.equals(feature))
            return new BillingResult(Store.subscriptionsSupported ? OK : FEATURE_NOT_SUPPORTED);
        // Any feature but subscriptions is reported unsupported here, whatever the real Play
        // service would answer.
        return new BillingResult(FEATURE_NOT_SUPPORTED);
    }

    /** Answers with the requested products the store knows (same id and type), in the order asked. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener)
    {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        final int code = ready ? OK : SERVICE_DISCONNECTED;
        if (ready)
        {
            for (QueryProductDetailsParams.Product product : params.productList)
            {
                ProductDetails details = Store.findProduct(product.productId, product.productType);
                if (details != null)
                    found.add(details);
            }
        }
        Log.d(TAG, "queryProductDetailsAsync: " + found.size() + " of " + params.productList.size() + " known");
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                responseListener.onProductDetailsResponse(new BillingResult(code), found);
            }
        });
    }

    /** Answers with the purchases of that type the store holds. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener)
    {
        final List<Purchase> owned = ready ? Store.ownedPurchases(params.productType) : new ArrayList<Purchase>();
        final int code = ready ? OK : SERVICE_DISCONNECTED;
        Log.d(TAG, "queryPurchasesAsync " + params.productType + ": " + owned.size() + " owned");
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                responseListener.onQueryPurchasesResponse(new BillingResult(code), owned);
            }
        });
    }

    /**
     * Launches the flow for the first product of the params. The outcome reaches the listener's
     * onPurchasesUpdated on the main looper: OK with the purchase the test queued for that product,
     * ITEM_ALREADY_OWNED when the store already holds one, otherwise USER_CANCELED with no purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!ready)
            return new BillingResult(SERVICE_DISCONNECTED);
        if (params.productDetailsParamsList.isEmpty())
            return new BillingResult(DEVELOPER_ERROR);

        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        final ProductDetails details = item.productDetails;
        if (details == null || Store.findProduct(details.getProductId(), details.getProductType()) == null)
            return new BillingResult(DEVELOPER_ERROR);
        if (ProductType.SUBS.equals(details.getProductType()) && !hasOffer(details, item.offerToken))
            return new BillingResult(DEVELOPER_ERROR);

        Log.d(TAG, "launchBillingFlow " + details.getProductId());
        // No purchase screen is shown and the activity goes unused; the outcome comes only from
        // Store, where the real client lets the user pay on Google Play.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                String productId = details.getProductId();
                String productType = details.getProductType();
                Purchase bought = Store.takeQueuedPurchase(productId, productType, params.obfuscatedAccountId);
                if (bought != null)
                {
                    Log.d(TAG, "purchase flow " + productId + ": OK");
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(bought);
                    listener.onPurchasesUpdated(new BillingResult(OK), purchases);
                }
                else if (Store.ownsProduct(productId, productType))
                {
                    Log.d(TAG, "purchase flow " + productId + ": already owned");
                    listener.onPurchasesUpdated(new BillingResult(ITEM_ALREADY_OWNED), null);
                }
                else
                {
                    Log.d(TAG, "purchase flow " + productId + ": not paid");
                    listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
                }
            }
        });
        return new BillingResult(OK);
    }

    private static boolean hasOffer(ProductDetails details, String offerToken)
    {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offerToken == null)
            return false;
        for (ProductDetails.SubscriptionOfferDetails offer : offers)
        {
            if (offerToken.equals(offer.getOfferToken()))
                return true;
        }
        return false;
    }

    /** OK and the purchase is gone when the store holds the token, ITEM_NOT_OWNED otherwise. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener)
    {
        final String token = params.purchaseToken;
        final int code = !ready ? SERVICE_DISCONNECTED : (Store.consume(token) ? OK : ITEM_NOT_OWNED);
        Log.d(TAG, "consumeAsync " + token + ": " + code);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                responseListener.onConsumeResponse(new BillingResult(code), token);
            }
        });
    }

    /** OK and the purchase is marked acknowledged when the store holds the token, ITEM_NOT_OWNED otherwise. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener)
    {
        final int code = !ready ? SERVICE_DISCONNECTED : (Store.acknowledge(params.purchaseToken) ? OK : ITEM_NOT_OWNED);
        Log.d(TAG, "acknowledgePurchase " + params.purchaseToken + ": " + code);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    /**
     * Test-side: the store behind every BillingClient. Empty by default (no product, nothing owned,
     * subscriptions supported); only a test's own call fills it.
     */
    public static final class Store
    {
        private static final List<ProductDetails> products = new ArrayList<ProductDetails>();
        private static final List<Held> owned = new ArrayList<Held>();
        private static final List<Held> queued = new ArrayList<Held>();
        static volatile boolean subscriptionsSupported = true;

        private Store()
        {
        }

        private static final class Held
        {
            final String productType;
            final Purchase purchase;

            Held(String productType, Purchase purchase)
            {
                this.productType = productType;
                this.purchase = purchase;
            }
        }

        /** Test hook: an in-app product with its one-time price. */
        public static synchronized void addInAppProduct(String productId, String formattedPrice, long priceAmountMicros, String currencyCode)
        {
            removeProduct(productId, ProductType.INAPP);
            products.add(new ProductDetails(productId, ProductType.INAPP,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode), null));
        }

        /**
         * Test hook: one more offer (with its pricing phases, in order) of a subscription product,
         * which is created by its first offer. The offer token is made here; returns it.
         */
        public static synchronized String addSubscriptionOffer(String productId, ProductDetails.PricingPhase... phases)
        {
            List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<ProductDetails.SubscriptionOfferDetails>();
            ProductDetails existing = findProduct(productId, ProductType.SUBS);
            if (existing != null)
                offers.addAll(existing.getSubscriptionOfferDetails());
            String offerToken = UUID.randomUUID().toString();
            List<ProductDetails.PricingPhase> phaseList = new ArrayList<ProductDetails.PricingPhase>();
            for (ProductDetails.PricingPhase phase : phases)
                phaseList.add(phase);
            offers.add(new ProductDetails.SubscriptionOfferDetails(offerToken, phaseList));
            removeProduct(productId, ProductType.SUBS);
            products.add(new ProductDetails(productId, ProductType.SUBS, null, offers));
            return offerToken;
        }

        /** Test hook: the store holds (owns) this purchase now; queryPurchasesAsync reports it. */
        public static synchronized Purchase addPurchase(String productType, String originalJson, String signature) throws JSONException
        {
            Purchase purchase = new Purchase(originalJson, signature);
            owned.add(new Held(productType, purchase));
            return purchase;
        }

        /**
         * Test hook: the next purchase flow for this purchase's product completes OK with it, and the
         * store holds it from then on.
         */
        public static synchronized Purchase queuePurchase(String productType, String originalJson, String signature) throws JSONException
        {
            Purchase purchase = new Purchase(originalJson, signature);
            queued.add(new Held(productType, purchase));
            return purchase;
        }

        /** Test hook: whether isFeatureSupported(SUBSCRIPTIONS) answers OK (the default). */
        public static void setSubscriptionsSupported(boolean supported)
        {
            subscriptionsSupported = supported;
        }

        /** Test hook: back to the default empty store. */
        public static synchronized void reset()
        {
            products.clear();
            owned.clear();
            queued.clear();
            subscriptionsSupported = true;
        }

        static synchronized ProductDetails findProduct(String productId, String productType)
        {
            for (ProductDetails details : products)
            {
                if (details.getProductId().equals(productId) && details.getProductType().equals(productType))
                    return details;
            }
            return null;
        }

        private static void removeProduct(String productId, String productType)
        {
            ProductDetails details = findProduct(productId, productType);
            if (details != null)
                products.remove(details);
        }

        static synchronized List<Purchase> ownedPurchases(String productType)
        {
            List<Purchase> result = new ArrayList<Purchase>();
            for (Held held : owned)
            {
                if (held.productType.equals(productType))
                    result.add(held.purchase);
            }
            return result;
        }

        static synchronized boolean ownsProduct(String productId, String productType)
        {
            for (Purchase purchase : ownedPurchases(productType))
            {
                if (purchase.getProducts().get(0).equals(productId))
                    return true;
            }
            return false;
        }

        /** The purchase carries the account id the flow was given, in its JSON, as the store records it. */
        static synchronized Purchase takeQueuedPurchase(String productId, String productType, String accountId)
        {
            for (Iterator<Held> it = queued.iterator(); it.hasNext();)
            {
                Held held = it.next();
                if (held.productType.equals(productType) && held.purchase.getProducts().get(0).equals(productId))
                {
                    it.remove();
                    if (accountId != null)
                    {
                        try
                        {
                            held = new Held(productType, new Purchase(new JSONObject(held.purchase.getOriginalJson())
                                .put("obfuscatedAccountId", accountId).toString(), held.purchase.getSignature()));
                        }
                        catch (JSONException e)
                        {
                            throw new IllegalStateException(e);
                        }
                    }
                    owned.add(held);
                    return held.purchase;
                }
            }
            return null;
        }

        private static Held findOwned(String purchaseToken)
        {
            for (Held held : owned)
            {
                if (held.purchase.getPurchaseToken().equals(purchaseToken))
                    return held;
            }
            return null;
        }

        static synchronized boolean consume(String purchaseToken)
        {
            Held held = findOwned(purchaseToken);
            if (held == null)
                return false;
            owned.remove(held);
            return true;
        }

        static synchronized boolean acknowledge(String purchaseToken)
        {
            Held held = findOwned(purchaseToken);
            if (held == null)
                return false;
            held.purchase.acknowledged = true;
            return true;
        }
    }
}
