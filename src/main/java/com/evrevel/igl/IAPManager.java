/*
 * Connects the Play Billing library to native code: a BillingClient is built once a non-empty user
 * id is known, and the static methods query prices, launch purchase flows and consume purchases,
 * reporting results through the native on... callbacks. Work that uses the client is posted to one
 * background thread, which runs queued Runnables one at a time, each inside the
 * billingClientStateListener monitor that connection setup also takes. Library answers arrive
 * asynchronously, so queued tasks busy-wait on AtomicBoolean flags that the answer callbacks
 * clear. A finished connection setup and each successful consume start a sweep of owned purchases,
 * and that sweep feeds verifyPurchase.
 */
package com.evrevel.igl;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared instance is the PurchasesUpdatedListener given to the BillingClient builder and the
 * ConsumeResponseListener given to consumeAsync; everything else is static state.
 */
@SuppressWarnings("all")
public class IAPManager implements PurchasesUpdatedListener, ConsumeResponseListener
{
    /**
     * Codes from -2 to 8 have the values of BillingClient.BillingResponseCode and arrive straight
     * from BillingResult.getResponseCode(); codes 16 to 21 are local and are only handed to the
     * native failure callbacks.
     */
    public static final int
        BILLING_ERROR_REMOTE_EXCEPTION          = 16,
        BILLING_ERROR_JSON_EXCEPTION            = 17,
        BILLING_ERROR_SEND_INTENT_EXCEPTION     = 18,
        BILLING_ERROR_NO_BILLING_SERVICE        = 19,
        BILLING_ERROR_INTERRUPTION_EXCEPTION    = 19,
        BILLING_ERROR_NO_DETAILS_LIST           = 20,
        BILLING_ERROR_REQUEST_SKU_SET_TOO_BIG   = 21,

        BILLING_RESPONSE_RESULT_SERVICE_DISCONNECTED    = -1,
        BILLING_RESPONSE_RESULT_FEATURE_NOT_SUPPORTED   = -2,
        BILLING_RESPONSE_RESULT_OK                      = 0,
        BILLING_RESPONSE_RESULT_USER_CANCELED           = 1,
        BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE     = 2,
        BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE     = 3,
        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE        = 4,
        BILLING_RESPONSE_RESULT_DEVELOPER_ERROR         = 5,
        BILLING_RESPONSE_RESULT_ERROR                   = 6,
        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED      = 7,
        BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED          = 8;
    
    public static final String JSON_USER_ID = "UserId";
    
    /**
     * Stays null until startIInAppBillingService runs with a non-empty user id, and goes back to
     * null on stop or when setup finishes without a ready client; the public entry points test it
     * for null before queueing work.
     */
    public static BillingClient       billingClient;
    /**
     * Set once when the class loads and handed to the library as a listener, so library callbacks
     * reach the instance methods below.
     */
    public static IAPManager          instance = new IAPManager();
    public static final String        TAG                         = IAPManager.class.getSimpleName();

    /**
     * True from the moment a queued purchase task starts until that purchase is reported or
     * abandoned; later purchase tasks and the owned-items sweep wait on it.
     */
    private static AtomicBoolean      purchasingProduct           = new AtomicBoolean();
    /**
     * Maps a purchase token to its order id, because onConsumeResponse receives only the token but
     * the native callbacks need the order id; each entry is removed when its response arrives.
     */
    private static Map<String,String> ConsumingItems              = new HashMap<String,String>();
    /**
     * True while a consumeAsync call is outstanding; the next consume task and the owned-items
     * sweep wait until onConsumeResponse clears it.
     */
    private static AtomicBoolean      consumingProduct            = new AtomicBoolean();
    /**
     * Blocks a second startConnection from being queued while one is pending;
     * onBillingSetupFinished clears it.
     */
    static AtomicBoolean              waitingForBillingConnection = new AtomicBoolean();
    /**
     * Null or empty keeps the billing service from starting; subscriptions found by the sweep are
     * kept only when their stored UserId equals this value.
     */
    static String                     user_id;
    static String                     amazon_store_currency_code;
    /**
     * Carries the server_reload argument of consumeProduct to onConsumeResponse, which passes it
     * to the native success callback and then resets it.
     */
    public static AtomicBoolean       isServerReload              = new AtomicBoolean();
    /**
     * Unbounded, so put never waits for space and throws InterruptedException only when the
     * calling thread is interrupted.
     */
    static LinkedBlockingQueue<Runnable>  queue                            = new LinkedBlockingQueue<Runnable>();
    /**
     * The only consumer of the queue; tasks run strictly in the order they were queued, so a task
     * that is waiting on a flag holds up every task behind it.
     */
    static Thread                     thread                      = new Thread("IAPManager")
    {
        @Override
        public void run()
        {
			try
			{
				while (true)
				{
					// take blocks while the queue is empty.
					Runnable task = queue.take();
					task.run();
				}
			}
			catch (InterruptedException ex)
			{
                // An interrupt ends the loop and the thread, after which queued tasks are no
                // longer run.
                ex.printStackTrace();
			}
        }
    };
    
    /**
     * Started when the class is first initialised, so the queue is already being serviced when any
     * static method queues work.
     */
    static
    {
        thread.start();
    }
    
    /**
     * Implemented in native code through JNI; these are the only way results leave this class.
     */
    public static native void    observeWrapup();
    public static native boolean isAmazonPlatform();
    public static native void    onConsumeProductSucceeded(String orderID, boolean server_reload);
    public static native void    onPurchaseProductSucceeded(String sku, String product_orderID, String purchase_token, String original_json, String signature);
    public static native void    onAmazonPurchaseProductSucceeded(String sku, String product_orderID, String receipt, String amazon_userID);
    public static native void    onPurchaseProductFailed(int responseCode);
    public static native void    onConsumeProductFailed(String orderID, int responseCode);
    /**
     * The last argument is the number of requested skus that came back without details, e.g. 10
     * requested and 8 returned gives 2.
     */
    public static native void    onRequestProductsSucceeded(String[] skuArray, String[] jsonArray, long[] priceAmountArray, String[] currencyCodeArray, int skuDetailArrayLength_diff);
    public static native void    onRequestProductsFailed(int responseCode);
    
    public static void notifyUnavailable(String errorMessage)
    {
    }

    /**
     * Called by the library after a launched billing flow ends. A successful result hands the
     * first purchase that does not throw to verifyPurchase; an already-owned result starts a
     * sweep; any other result is reported to native as a failure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> data)
    {
        if (isAmazonPlatform())
            return;
        // Set on each Play result, whatever its outcome.
        Activity.instance.m_blockSplashScreen = true;
        
        int responseCode = result.getResponseCode();
        
        Log.d(TAG, "onPurchasesUpdated responseCode: " + responseCode);
        Log.d(TAG, "onPurchasesUpdated data: " + (data != null));
        
        // The return skips the failure report below, and verifyPurchase clears purchasingProduct
        // itself. If the list is empty or every purchase throws, control falls through and
        // onPurchaseProductFailed receives code 0.
        if ((responseCode == BILLING_RESPONSE_RESULT_OK) && (data != null))
        {
            for (Purchase purchase : data)
            {
                try
                {
                    String signature = purchase.getSignature();
                    verifyPurchase(purchase, signature, false);
                    return;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
        {
            purchasingProduct.set(false);
            checkForUnconsumedProducts();
            return;
        }
        else
        {
            // With a null purchase list the code is reported as user-cancelled, e.g. ERROR (6)
            // with null data reaches native code as 1, and so does OK with null data.
            responseCode = (data != null) ? result.getResponseCode() : BILLING_RESPONSE_RESULT_USER_CANCELED;
        }

        Log.d(TAG, "onPurchasesUpdated responseCode: " + responseCode);
        onPurchaseProductFailed(responseCode);
        
        purchasingProduct.set(false);
    }

    /**
     * The token is mapped back to the order id the caller gave consumeProduct. consumingProduct is
     * cleared on all three branches, which releases the next queued consume task.
     */
    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken)
    {
        String orderID = ConsumingItems.get(purchaseToken);
        ConsumingItems.remove(purchaseToken);
        
        int responseCode = result.getResponseCode();
        // A disconnect queues a reconnect before reporting, so a later consume can succeed once
        // setup completes.
        if (responseCode == BILLING_RESPONSE_RESULT_SERVICE_DISCONNECTED)
        {
            startBillingClientConnection();
            Log.d(TAG, "consumeProduct responseCode: " + responseCode);
            onConsumeProductFailed(orderID, responseCode);
            consumingProduct.set(false);
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_OK)
        {
            // The flag is read before it is reset, so the value given to consumeProduct reaches
            // native code; the sweep that follows picks up any further owned purchase.
            onConsumeProductSucceeded(orderID, isServerReload.get());
            isServerReload.set(false);
            consumingProduct.set(false);
            
            checkForUnconsumedProducts();
        }
        else
        {
            Log.d(TAG, "consumeProduct responseCode: " + responseCode);
            onConsumeProductFailed(orderID, responseCode);
            consumingProduct.set(false);
        }
    }

    /**
     * Besides handling connection events, this object is the lock every queued task holds, so
     * startConnection and setup results never overlap with other billing work.
     */
    public static BillingClientStateListener billingClientStateListener = new BillingClientStateListener()
    {
        @Override
        public void onBillingServiceDisconnected()
        {
			// Nothing happens on a disconnect; a reconnect is queued only when a later call
			// returns SERVICE_DISCONNECTED.
			synchronized (this)
			{
			}
        }
        
        @Override
        public void onBillingSetupFinished(BillingResult result)
        {
            if (isAmazonPlatform())
                return;
			synchronized (this)
			{
				// Cleared before any check, so even a failed setup lets a later
				// startBillingClientConnection queue a new attempt.
				waitingForBillingConnection.set(false);
				
				if (billingClient == null)
				{
					Log.d(TAG, "onBillingSetupFinished: Billing client is null and cannot check Ready status. INAPP items are not supported for purchasing");
					return;
				}
				
				Log.d(TAG, "Checking for in-app billing support");
				
				if (billingClient.isReady())
				{
					Log.d(TAG, "BillingClient is connected to service and INAPP items are supported for purchasing");
					
					// Wakes any thread waiting on the listener monitor.
					this.notifyAll();
					
					// Queues a sweep so purchases left unfinished from earlier runs are reported
					// as soon as the connection is usable.
					checkForUnconsumedProducts();
				}
				else
				{
					// Dropping the client makes requestProducts, purchaseProduct and
					// consumeProduct fail at once with NO_BILLING_SERVICE, and lets the next
					// startIInAppBillingService build a fresh client.
					billingClient = null;
					
					Log.d(TAG, "Billing client is not connected. INAPP items are not supported for purchasing");
				}
			}
        }
    };

    /**
     * Queues at most one startConnection at a time. It runs on the worker thread inside the
     * listener monitor, the same monitor onBillingSetupFinished takes, so setup results are
     * applied without other billing tasks running.
     */
    private static void startBillingClientConnection()
    {
        if (waitingForBillingConnection.get())
            return;
        
        // Set before queueing and reset if queueing throws, so a failure to queue does not block
        // later attempts.
        waitingForBillingConnection.set(true);
		try
		{
			queue.put(new Runnable()
				{
					@Override
					public void run()
					{
                        synchronized(billingClientStateListener)
                        {
                            // Reads billingClient when the task runs, not when it was queued.
                            billingClient.startConnection(billingClientStateListener);                            
                        }
					}
				});
		}
        catch (Exception ex)
        {
            ex.printStackTrace();

            waitingForBillingConnection.set(false);
        }
    }

    //****************************************** Init ******************************************
    public static void startIInAppBillingService()
    {
        // Needs a non-empty user id and no existing client, so repeated calls after a successful
        // build do nothing.
        if ((user_id == null) || user_id.isEmpty() || (billingClient != null))
            return;

        // Pending purchases are enabled, so the library can hand over purchases in the PENDING
        // state; verifyPurchase reports only PURCHASED ones.
        billingClient = BillingClient.newBuilder(Activity.instance)
            .setListener(instance)
            .enablePendingPurchases()
            .build();
        
        startBillingClientConnection();
    }
    
    /**
     * Nulling the client after endConnection makes the next start call build a new one.
     */
    public static void stopIInAppBillingService()
    {
        if (billingClient != null)
        {
            billingClient.endConnection();
            
            billingClient = null;
        }
    }
    /**
     * True while handleOwnedItemsAsync is working on that purchase type;
     * checkForUnconsumedProducts skips its sweep while either flag is set.
     */
    static boolean          checkingForUnconsumedInApp = false;
    static boolean          checkingForUnconsumedSubs = false;
    /**
     * Set by queryProductDetailsAsync and cleared on every branch of its callback; requestProducts
     * waits on it after each query.
     */
    public static AtomicBoolean requestingProductDetails = new AtomicBoolean();
    /**
     * Result of the last details query, replaced by BILLING_ERROR_NO_DETAILS_LIST when the library
     * returns no details.
     */
    public static int                       productDetailsResponseCode = 0;
    /**
     * Four lists filled by the details callback and replaced by new ones at the start of each
     * requestProducts task; the three price lists line up with productIdList only while each
     * product adds a price.
     */
    public static ArrayList<String>         productIdList = new ArrayList<String>();
    public static ArrayList<String>         priceList = new ArrayList<String>();
    public static ArrayList<Long>           milliunitList = new ArrayList<Long>();
    public static ArrayList<String>         currencyList = new ArrayList<String>();
    
    /**
     * Sends one details query for every id in skuList with the same product type, and appends what
     * comes back to the static lists. It returns at once; the caller must wait until
     * requestingProductDetails turns false before reading the lists or productDetailsResponseCode.
     */
    private static void queryProductDetailsAsync(String itemType, List<String> skuList)
    {
        requestingProductDetails.set(true);
        
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productId : skuList)
        {
            QueryProductDetailsParams.Product product = 
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(itemType)
                    .build();
            productList.add(product);                      
        }
        
        QueryProductDetailsParams.Builder params = 
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList);
        
        billingClient.queryProductDetailsAsync(params.build(), 
            new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails)
                {
                    // The code is stored first so that each branch below leaves it for
                    // requestProducts to read.
                    productDetailsResponseCode = billingResult.getResponseCode();
                    
                    if (productDetailsResponseCode == BILLING_RESPONSE_RESULT_SERVICE_DISCONNECTED)
                    {
                        startBillingClientConnection();
                        
                        requestingProductDetails.set(false);
                    }
                    else if (productDetails == null || productDetails.size() == 0)
                    {
                        // An empty answer gets its own code, so requestProducts can tell "no
                        // products of this type" from a real error and accept it for one of the
                        // two types.
                        productDetailsResponseCode = BILLING_ERROR_NO_DETAILS_LIST;

                        requestingProductDetails.set(false);
                    }
                    else
                    {
                        // A non-OK code with details present leaves the lists untouched and the
                        // code in place for the caller.
                        if (productDetailsResponseCode != BILLING_RESPONSE_RESULT_OK)
                        {
                            requestingProductDetails.set(false);
                            return;
                        }                        

                        for (ProductDetails details : productDetails)
                        {                            
                            String productType = details.getProductType();
                            
                            // The id is added before its price, so a subscription with no paid
                            // phase leaves an id without a matching price.
                            productIdList.add(details.getProductId());

                            if (BillingClient.ProductType.INAPP.equals(productType))
                            {
                                priceList.add(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                // Micros become thousandths of the currency unit, rounded, e.g.
                                // 1234567 micros / 1000 = 1234.567, rounded to 1235.
                                milliunitList.add(Math.round(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000d));
                                currencyList.add(details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                            }
                            else
                            {
                                // Only the first subscription offer is read. The price lists get
                                // the first phase with a positive amount. If no phase is paid,
                                // nothing is added here, and they end shorter than productIdList.
                                List<ProductDetails.PricingPhase> pricingPhaseList = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                                int length = pricingPhaseList.size();
                                // the displayed price is the first paid phase
                                for (int i = 0; i < length; i++)
                                {
                                    ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(i);
                                    // Free phases such as a trial are skipped, e.g. phases priced
                                    // 0 and 4990000 micros add the second phase, giving a
                                    // milliunit amount of 4990.
                                    if (pricingPhase.getPriceAmountMicros() > 0)
                                    {
                                        priceList.add(pricingPhase.getFormattedPrice());
                                        milliunitList.add(Math.round(pricingPhase.getPriceAmountMicros() / 1000d));
                                        currencyList.add(pricingPhase.getPriceCurrencyCode());
                                        break;
                                    }
                                }
                            }
                        }
                        
                        requestingProductDetails.set(false);
                    }
                }
            });
    }

    /**
     * True while a requestProducts task is running its two queries; set and cleared inside that
     * task.
     */
    public static AtomicBoolean requestingProducts = new AtomicBoolean();

    /**
     * Checks for a client at once, then queues the work: an INAPP query and then a SUBS query for
     * the same skus, both appending to the shared lists, after which the lists go to native code
     * as arrays. It fails on any error other than an empty result, and also when both types come
     * back empty.
     */
    public static void requestProducts(final String[] skus)
    {
        if (billingClient == null)
        {
            Log.d(TAG, "requestProducts billingClient is null");
            onRequestProductsFailed(BILLING_ERROR_NO_BILLING_SERVICE);
            return;
        }

		try
		{
			queue.put(new Runnable()
				{
					@Override
					public void run()
					{
                        synchronized(billingClientStateListener)
                        {                            
                            // Waits until an earlier request task has cleared the flag.
                            while (requestingProducts.get())
                            {
                            
                            }
                            requestingProducts.set(true);
                            
                            // Cleared so a code left by an earlier query is not read as this
                            // request's result.
                            productDetailsResponseCode = 0;

                            try
                            {
                                List<String> skuList = Arrays.asList(skus);
                                
                                // The callback appends to whatever lists these fields hold when it
                                // runs, so new lists are needed before the first query or old
                                // results would be sent again.
                                productIdList = new ArrayList<String>();
                                priceList = new ArrayList<String>();
                                milliunitList = new ArrayList<Long>();
                                currencyList = new ArrayList<String>();
                                
                                int length = skus.length;
                                int beg = 0;
                                
                                ArrayList<String> subList = new ArrayList<String>();
                                // Adds the skus in runs of 19, so subList ends up with every sku
                                // in order, e.g. 45 skus are added as 0-19, 19-38 and 38-45.
                                while (beg < length)
                                {
                                    subList.addAll(skuList.subList(beg, Math.min(beg + 19, length)));
                                    beg += 19;
                                }
                                
                                queryProductDetailsAsync(BillingClient.ProductType.INAPP, subList);

                                // Busy-waits for the INAPP callback to clear the flag.
                                while (requestingProductDetails.get())
                                {
                                
                                }
                                
                                // Kept so that, after the SUBS query, an empty result for both
                                // types can be detected.
                                int firstresponseCode = productDetailsResponseCode;

                                // A real INAPP error ends the request without sending the SUBS
                                // query.
                                if (productDetailsResponseCode != BILLING_RESPONSE_RESULT_OK && productDetailsResponseCode != BILLING_ERROR_NO_DETAILS_LIST)
                                {
                                    Log.d(TAG, "requestProducts responseCode: " + productDetailsResponseCode);
                                    onRequestProductsFailed(productDetailsResponseCode);
                                    requestingProducts.set(false);
                                    return;
                                }
                                
                                productDetailsResponseCode = 0;

                                queryProductDetailsAsync(BillingClient.ProductType.SUBS, subList);

                                while (requestingProductDetails.get())
                                {
                                
                                }

                                // INAPP OK with SUBS empty succeeds, INAPP empty with SUBS OK
                                // succeeds, and both empty fails with code 20.
                                if (productDetailsResponseCode != BILLING_RESPONSE_RESULT_OK && productDetailsResponseCode != BILLING_ERROR_NO_DETAILS_LIST || (productDetailsResponseCode == BILLING_ERROR_NO_DETAILS_LIST && firstresponseCode == BILLING_ERROR_NO_DETAILS_LIST))
                                {
                                    Log.d(TAG, "requestProducts responseCode: " + productDetailsResponseCode);
                                    onRequestProductsFailed(productDetailsResponseCode);
                                    requestingProducts.set(false);
                                    return;
                                }
                                
                                String[] productIdArray = new String[productIdList.size()];                                
                                productIdList.toArray(productIdArray);
                                
                                String[] priceArray = new String[priceList.size()];
                                priceList.toArray(priceArray);
                                
                                long[] priceAmountArray = new long[milliunitList.size()];
                                // Unboxed one element at a time because the native callback takes
                                // a long array.
                                for (int i = 0; i < milliunitList.size(); i++)
                                    priceAmountArray[i] = milliunitList.get(i);
                                
                                String[] currencyArray = new String[currencyList.size()];
                                currencyList.toArray(currencyArray);
                                
                                onRequestProductsSucceeded(productIdArray, priceArray, priceAmountArray, currencyArray, (skus.length - productIdList.size()));
                                requestingProducts.set(false);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();

                                // Any exception is reported as REMOTE_EXCEPTION, and the flag is
                                // cleared so the next request task does not wait forever.
                                productDetailsResponseCode = BILLING_ERROR_REMOTE_EXCEPTION;
                                Log.d(TAG, "requestProducts responseCode: " + productDetailsResponseCode);

                                onRequestProductsFailed(productDetailsResponseCode);
                                requestingProducts.set(false);
                            }
                        }
					}
				});
        }
        catch (InterruptedException ex)
		{
			// put on an unbounded queue throws only when the calling thread is interrupted.
			ex.printStackTrace();
            
            onRequestProductsFailed(BILLING_ERROR_REMOTE_EXCEPTION);
		}
    }

    /**
     * Reports only PURCHASED purchases. An unacknowledged one is acknowledged first and reported
     * only after the acknowledgement returns OK; an acknowledged one is reported at once.
     * handlePurchaseFailed decides whether acknowledgement failures reach native code, and
     * purchasingProduct is cleared on every path.
     */
    static void verifyPurchase(Purchase purchase, String signature, boolean handlePurchaseFailed)
    {
        String product_orderID = purchase.getOrderId();
        // Only the first product in the purchase is used.
        String productID = purchase.getProducts().get(0);
        long purchaseTime = purchase.getPurchaseTime();
        int purchaseState = purchase.getPurchaseState();
        String purchaseToken = purchase.getPurchaseToken();
        
        if (purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                    {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                        {
                            int responseCode = billingResult.getResponseCode();
                            // On a disconnect a reconnect is queued, and the purchase is reported
                            // failed only when the caller asked for failures.
                            if (responseCode == BILLING_RESPONSE_RESULT_SERVICE_DISCONNECTED)
                            {
                                startBillingClientConnection();
                                
                                if (handlePurchaseFailed)
                                    onPurchaseProductFailed(responseCode);
                                Log.d(TAG, "acknowledgePurchase responseCode: " + responseCode);
                                purchasingProduct.set(false);
                            }
                            else if (responseCode == BILLING_RESPONSE_RESULT_OK)
                            {
                                String product_orderID = purchase.getOrderId();
                                // An empty order id is replaced by the product id and purchase
                                // time, e.g. "p" bought at 123 gives "p,123".
                                if (product_orderID.equals(""))
                                    product_orderID = productID + "," + purchaseTime;
                                
                                onPurchaseProductSucceeded(productID, product_orderID, purchaseToken, purchase.getOriginalJson(), signature);
                            }
                            else if (handlePurchaseFailed)
                                onPurchaseProductFailed(responseCode);
                            
                            purchasingProduct.set(false);                            
                        }
                    });
            }
            else
            {
                // Same empty order id fallback as in the acknowledgement callback.
                if (product_orderID.equals(""))
                    product_orderID = productID + "," + purchaseTime;
                
                onPurchaseProductSucceeded(productID, product_orderID, purchaseToken, purchase.getOriginalJson(), signature);
                
                Log.d(TAG, "verifyPurchase purchaseState: " + purchaseState);
                purchasingProduct.set(false);
            }
        }
        else
        {
            // Pending and other states report nothing to native code and only release the flag.
            Log.d(TAG, "verifyPurchase purchaseState: " + purchaseState);
            purchasingProduct.set(false);
        }        
    }
    
    /**
     * Does the same as the Purchase overload for a purchase given as JSON, without acknowledging
     * it. getString, getLong and getInt throw JSONException when a field is missing, but optString
     * gives "" for a missing orderId, which the fallback then replaces. Returns true only when a
     * success was reported.
     */
    static boolean verifyPurchase(String purchaseJson, String signature) throws JSONException
    {        
        JSONObject jsonObject = new JSONObject(purchaseJson);
        
        String product_orderID = jsonObject.optString("orderId");
        String productID = jsonObject.getString("productId");
        long purchaseTime = jsonObject.getLong("purchaseTime");
        int purchaseState = jsonObject.getInt("purchaseState");
        String purchaseToken = jsonObject.getString("purchaseToken");
        
        if (purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            if (product_orderID.equals(""))
                product_orderID = productID + "," + purchaseTime;
            
            onPurchaseProductSucceeded(productID, product_orderID, purchaseToken, purchaseJson, signature);
            
            purchasingProduct.set(false);
            
            return true;
        }
        else
        {
            Log.d(TAG, "verifyPurchase purchaseState: " + purchaseState);
            
            purchasingProduct.set(false);
            
            return false;
        }
    }

    //****************************************** Handlers ******************************************
    private static void handleOwnedItemsAsync(final String itemType, final String searchSKU, final boolean handlePurchaseFailed)
    {
        if (billingClient == null)
        {
            Log.d(TAG, "handleOwnedItems billingClient is null");
            
            // Without a client the sweep flag for this type is cleared so later sweeps are not
            // skipped.
            if (BillingClient.ProductType.SUBS.equals(itemType))
                checkingForUnconsumedSubs = false;
            else
                checkingForUnconsumedInApp = false;
            
            return;
        }
        
        if (BillingClient.ProductType.SUBS.equals(itemType))
            checkingForUnconsumedSubs = true;
        else
            checkingForUnconsumedInApp = true;
        
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(itemType).build(),
            new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                {
                    int responseCode = billingResult.getResponseCode();
                
                    if (responseCode != BILLING_RESPONSE_RESULT_OK)
                    {
                        Log.d(TAG, "purchaseProduct purchasesResultResponseCode: " + responseCode);
                    }
                    else
                    {
                        for (int i = 0; i < purchases.size(); i++)
                        {
                            // Only the first product id of each purchase is compared with
                            // searchSKU.
                            if (searchSKU == null || purchases.get(i).getProducts().get(0).equals(searchSKU))
                            {
                                try
                                {
                                    Purchase purchase = purchases.get(i);
                                    String signature = purchase.getSignature();
                                
                                    if (BillingClient.ProductType.SUBS.equals(itemType))
                                    {                                        
                                        // The account id is the JSON built in purchaseProduct;
                                        // subscriptions stored for another user are skipped. A
                                        // value that is not JSON throws, is logged, and the loop
                                        // moves on to the next purchase.
                                        String developerPayload = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                        if (!new JSONObject(developerPayload).optString("UserId").equals(user_id))
                                            continue;
                                    }
                                
                                    if (BillingClient.ProductType.SUBS.equals(itemType))
                                        checkingForUnconsumedSubs = false;
                                    else
                                        checkingForUnconsumedInApp = false;

                                    // The return limits a sweep to one purchase per type; the
                                    // sweep started after a successful consume reaches the next
                                    // one.
                                    verifyPurchase(purchase, signature, handlePurchaseFailed);
                                    return;
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });

        if (BillingClient.ProductType.SUBS.equals(itemType))
            checkingForUnconsumedSubs = false;
        else
            checkingForUnconsumedInApp = false;
    }
    
    /**
     * Checks the client and subscription support on the calling thread, then queues a task. The
     * task waits for any earlier purchase, marks one in progress, asks for the product's details
     * and launches the billing flow from that callback. The result then arrives through
     * onPurchasesUpdated, which clears the flag.
     */
    public static void purchaseProduct(final String product, final boolean subscriptionRequest, final String userId)
    {
        // A local copy is used for the checks below.
        BillingClient service = billingClient;
        if (service == null)
        {
            Log.d(TAG, "purchaseProduct billingClient is null");
            
            onPurchaseProductFailed(BILLING_ERROR_NO_BILLING_SERVICE);
            
            return;
        }
        
        if (subscriptionRequest)
        {
            // An unsupported subscription feature is reported as FEATURE_NOT_SUPPORTED (-2)
            // whatever code the library returned.
            BillingResult billingResult = service.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BILLING_RESPONSE_RESULT_OK)
            {
                Log.d(TAG, "purchaseProduct subscription purchases not supported");
                onPurchaseProductFailed(BILLING_RESPONSE_RESULT_FEATURE_NOT_SUPPORTED);
                return;
            }
        }

        try
        {
            queue.put(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(billingClientStateListener)
                        {
		                    while (purchasingProduct.get())
		                    {
		                
		                    }
		                    purchasingProduct.set(true);

			                try
			                {
    		                    // For userId "u1" the account id becomes {"UserId":"u1"};
    		                    // handleOwnedItemsAsync later reads this value back.
    		                    Map<String, Object> aMap = new HashMap<String, Object>();
    		                    aMap.put(JSON_USER_ID, userId);
    		                    String developerID = null;
    		                
    		                    // If building the JSON throws, accountID stays null.
    		                    try
    		                    {
    			                    JSONObject jsonObject = new JSONObject(aMap);
    			                    developerID = jsonObject.toString();
    		                    }
    		                    catch (Throwable t)
    		                    {

    		                    }
    		                    final String accountID = developerID;
    		                
    		                    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
    		                    QueryProductDetailsParams.Product productDetailsParam = 
    		                        QueryProductDetailsParams.Product.newBuilder()
    		                            .setProductId(product)
    		                            .setProductType(subscriptionRequest ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
    		                            .build();
    		                    productList.add(productDetailsParam);                      
    		                
    		                    QueryProductDetailsParams.Builder params = 
    		                        QueryProductDetailsParams.newBuilder()
    		                            .setProductList(productList);
    		                    
    		                    billingClient.queryProductDetailsAsync(params.build(), 
    		                        new ProductDetailsResponseListener()
    		                        {
        		                        @Override
        		                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails)
        		                        {
                                            int responseCode = billingResult.getResponseCode();
                
                                            if (responseCode == BILLING_RESPONSE_RESULT_SERVICE_DISCONNECTED)
                                            {
                                                startBillingClientConnection();
                                                Log.d(TAG, "purchaseProduct responseCode: " + responseCode);
                                                
                                                onPurchaseProductFailed(responseCode);
                                                purchasingProduct.set(false);
                                            }
                                            else if (productDetails == null || productDetails.size() == 0)
                                            {
                                                Log.d(TAG, "requestProducts responseCode: " + BILLING_ERROR_NO_DETAILS_LIST);

                                                onPurchaseProductFailed(BILLING_ERROR_NO_DETAILS_LIST);
                                                purchasingProduct.set(false);
                                            }
                                            else
                                            {
                                                // Only the first returned detail is used, matching
                                                // the single product that was asked for.
                                                ProductDetails productDetail = productDetails.get(0);                            
                                            
                                                ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                                BillingFlowParams.ProductDetailsParams productDetailsParams;
                                                if (subscriptionRequest)
                                                {
                                                    // The first offer is used, which is also the offer
                                                    // whose price requestProducts reports.
                                                    String offerToken = productDetail.getSubscriptionOfferDetails().get(0).getOfferToken();
                                                    productDetailsParams =
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetail)
                                                        .setOfferToken(offerToken)
                                                        .build();
                                                }
                                                else
                                                {
                                                    productDetailsParams =
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetail)
                                                        .build();
                                                }
                                                productDetailsParamsList.add(productDetailsParams);
                                                
                                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(productDetailsParamsList)
                                                    .setObfuscatedAccountId(accountID)
                                                    .build();
        
                                                // On a successful launch the outcome comes later
                                                // through onPurchasesUpdated; here only a disconnect
                                                // is handled.
                                                BillingResult responseCode1 = billingClient.launchBillingFlow(Activity.instance, flowParams);
                                                
                                                int responseCode2 = responseCode1.getResponseCode();
                                                if (responseCode2 == BILLING_RESPONSE_RESULT_SERVICE_DISCONNECTED)
                                                {
                                                    startBillingClientConnection();
                                                    Log.d(TAG, "purchaseProduct responseCode: " + responseCode2);
                                                    
                                                    onPurchaseProductFailed(responseCode2);
                                                    purchasingProduct.set(false);
                                                }
                                            }
                                        }
        		                    });
				                // Called right after the details query is sent, before its
				                // callback runs.
				                observeWrapup();		        
			                }
				            catch (Exception ex)
        	                {
                                // Covers exceptions thrown while building or sending the details
                                // query; the flag is released so later purchases can run.
                                ex.printStackTrace();
        	                
                                Log.d(TAG, "purchaseProduct responseCode: " + BILLING_ERROR_REMOTE_EXCEPTION);
                        
                                onPurchaseProductFailed(BILLING_ERROR_REMOTE_EXCEPTION);
		                        
                                purchasingProduct.set(false);
			                }
                        }
                    }
                });
        }
        catch (InterruptedException ex)
		{
			// The purchase never ran, so it is reported failed and the flag released.
			ex.printStackTrace();
            
            onPurchaseProductFailed(BILLING_ERROR_REMOTE_EXCEPTION);
            
            purchasingProduct.set(false);
		}
    }
    
    /**
     * Checks for a client, then queues a task that waits for any earlier consume, marks one in
     * progress, records the token's order id and server_reload, and calls consumeAsync with the
     * shared instance, so onConsumeResponse finishes the work.
     */
    public static void consumeProduct(final String orderID, final String token, boolean server_reload)
    {
        if (billingClient == null)
        {
            Log.d(TAG, "consumeProduct Service is null");
            onConsumeProductFailed(orderID, BILLING_ERROR_NO_BILLING_SERVICE);
            return;
        }

		try
		{
			queue.put(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(billingClientStateListener)
                        {
		                    try 
    	                    {
		                        while (consumingProduct.get())
		                        {
		                
		                        }
		                        consumingProduct.set(true);

			                    isServerReload.set(server_reload);

                                // Stored before the call so the response can find the order id for
                                // this token.
                                ConsumingItems.put(token, orderID);

			                    ConsumeParams consumeParam = 
			                        ConsumeParams.newBuilder()
			                            .setPurchaseToken(token)
			                            .build();
			                    billingClient.consumeAsync(consumeParam, instance);
			                }
			                catch (Exception ex)
        	                {
			                    ex.printStackTrace();
			
                                Log.d(TAG, "consumeProduct responseCode: " + BILLING_ERROR_REMOTE_EXCEPTION);
                        
                                onConsumeProductFailed(orderID, BILLING_ERROR_REMOTE_EXCEPTION);
		                    }
                        }
                    }
                });
        }
        catch (InterruptedException ex)
		{
			ex.printStackTrace();

            onConsumeProductFailed(orderID, BILLING_ERROR_REMOTE_EXCEPTION);
		}
    }
    
    /**
     * Drops every task not yet taken by the worker thread; a task already running is not stopped.
     * poll returns null once the queue is empty.
     */
    public static void revokeProductsRequest()
    {
        while (queue.poll() != null)
        {
        
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        // Play Billing reports purchases through onPurchasesUpdated, so no activity result is taken here.
    }

    /**
     * On a non-Amazon platform this starts the service, which builds a client only if the id is
     * non-empty and no client exists yet; setting a new id while a client exists does not rebuild
     * it.
     */
    public static void setUserId(String id)
    {
        user_id = id;
        if (!isAmazonPlatform()) startIInAppBillingService();
    }

    /**
     * Queues a sweep of owned INAPP and SUBS purchases; the client is checked again when the task
     * runs because it may have been nulled in the meantime.
     */
    public static void checkForUnconsumedProducts()
    {
        if (billingClient == null)
        {
            Log.d(TAG, "checkForUnconsumedProducts billingClient is null");
            return;
        }

		try
		{
			queue.put(new Runnable()
				{
					@Override
					public void run()
					{
                        synchronized(billingClientStateListener)
                        {                            
                            if (billingClient == null)
                            {
					            Log.d(TAG, "checkForUnconsumedProducts billingClient is null");
                                return;
                            }
                            
                            // A sweep already in progress is not started twice.
                            if (checkingForUnconsumedInApp || checkingForUnconsumedSubs)
                                return;
                            
                            // Waits until no purchase or consume is in progress, so the sweep does
                            // not report a purchase that is being handled at that moment.
                            while (consumingProduct.get() || purchasingProduct.get())
                            {
                            
                            }
                            
                            // INAPP goes first, then SUBS, both with failures reported to native
                            // code.
                            handleOwnedItemsAsync(BillingClient.ProductType.INAPP, null, true);
                            handleOwnedItemsAsync(BillingClient.ProductType.SUBS, null, true);
                        }
					}
				});
        }
        catch (InterruptedException ex)
		{
			ex.printStackTrace();
            
            checkingForUnconsumedInApp = false;
            checkingForUnconsumedSubs = false;
		}
    }
    
    /**
     * The context is not used; the same guard as startIInAppBillingService applies.
     */
    public static void initialise(final Context context)
    {
        startIInAppBillingService();
    }

    /**
     * Rebuilds the client after it was stopped or dropped, once a user id is known.
     */
    public static void resume()
    {
        if ((user_id != null) && !user_id.isEmpty())
            startIInAppBillingService();
    }
    
    /**
     * Releases the purchase flag so queued purchase tasks and sweeps waiting on it can go on.
     */
    public static void cancelPurchasingProduct()
    {
        purchasingProduct.set(false);
    }
}
