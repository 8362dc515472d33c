/*
 * Drives IAPManager against the Store fake of the billing library. Requests, purchases and
 * consumes run on IAPManager's worker thread, which takes tasks from its queue, while the store's
 * answers come through Robolectric's paused main looper. Results are read from Engine, which
 * records each IAPManager callback by name with its arguments. until polls a condition while
 * idling the main looper. settle waits until the named callbacks have arrived, the queue is empty,
 * the worker is waiting and the looper is idle. setUp returns IAPManager's static state, the Store
 * and Engine to a fresh start before each test.
 */
package com.evrevel.igl;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.Store;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.Purchase;

import engine.Engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import start.Start;

import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class IAPManagerTest {

  @Before
  public void setUp() throws Exception {
    // As in a new process: nothing queued or running on the worker, no request, purchase or consume in flight.
    IAPManager.revokeProductsRequest();
    IAPManager.cancelPurchasingProduct();
    // consumingProduct is reached by reflection, unlike the other flags reset here.
    ReflectionHelpers.<AtomicBoolean>getStaticField(IAPManager.class, "consumingProduct").set(false);
    IAPManager.requestingProducts.set(false);
    IAPManager.requestingProductDetails.set(false);
    // Settling before the unconsumed-check flags are cleared and the service is stopped lets the
    // worker first finish whatever the revoke and cancel released.
    settle();
    IAPManager.checkingForUnconsumedInApp = false;
    IAPManager.checkingForUnconsumedSubs = false;
    IAPManager.stopIInAppBillingService();
    IAPManager.waitingForBillingConnection.set(false);
    IAPManager.user_id = null;
    // Store.reset runs after the billing service is stopped and before Start.launch, so the next
    // connection sees an empty store.
    Store.reset();
    Start.launch(true, true);
    // Engine is cleared after the launch, so only calls the test itself causes are recorded.
    Engine.reset();
  }

  // The worker busy-waits for answers the main looper delivers: idle it from here until done.
  private static void until(BooleanSupplier done) throws InterruptedException {
    // Gives up after 10 seconds, sleeping 1 ms between checks, and fails with "timed out".
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(1)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Until each named call has arrived, the worker waits for a task and every answer has been delivered. */
  private static void settle(String... arrived) throws InterruptedException {
    // A name counts once any call to it was recorded, earlier ones included, so tests that wait
    // for a second call count the calls with until instead. With no names, only the idle checks
    // remain.
    until(() -> Arrays.stream(arrived).allMatch(name -> Engine.last("IAPManager." + name) != null)
        && IAPManager.queue.isEmpty() && IAPManager.thread.getState() == Thread.State.WAITING
        && shadowOf(Looper.getMainLooper()).isIdle());
  }

  /**
   * setUserId starts connecting. Waiting for waitingForBillingConnection to clear and then
   * settling leaves the connection made and any scan it started finished.
   */
  private static void start(String user) throws InterruptedException {
    IAPManager.setUserId(user);
    until(() -> !IAPManager.waitingForBillingConnection.get());
    settle();
  }

  private static String json(String sku, String token, String orderId, boolean acked, String user) throws JSONException {
    JSONObject json = new JSONObject().put("productId", sku).put("purchaseTime", 1234).put("purchaseState", 1)
        .put("purchaseToken", token).put("orderId", orderId).put("acknowledged", acked);
    return (user == null ? json : json.put("obfuscatedAccountId", new JSONObject().put("UserId", user).toString())).toString();
  }

  /**
   * Collects the argument at index from every recorded call of that name, in the order the calls
   * were made.
   */
  private static List<Object> args(String name, int index) {
    List<Object> found = new ArrayList<>();
    Engine.calls("IAPManager." + name).forEach(call -> found.add(call.args[index]));
    return found;
  }

  @Test
  public void setUserIdConnectsAndStopEndsTheConnection() throws Exception {
    // An empty user id makes no billing client.
    start("");
    assertNull(IAPManager.billingClient);

    start("u1");
    BillingClient client = IAPManager.billingClient;
    assertTrue(client.isReady());

    // Stopping clears the field and ends the client, so it is no longer ready.
    IAPManager.stopIInAppBillingService();
    assertNull(IAPManager.billingClient);
    assertFalse(client.isReady());
  }

  @Test
  public void requestProductsReportsTheKnownProducts() throws Exception {
    // Its 1234567 micros show up in the third result as 1235, i.e. divided by 1000 and rounded.
    Store.addInAppProduct("coins", "$1.23", 1234567, "USD");
    Store.addSubscriptionOffer("vip", new PricingPhase("Free", 0, "EUR"), new PricingPhase("€4.99", 4990000, "EUR"));
    start("u1");

    IAPManager.requestProducts(new String[] {"coins", "vip", "none"});
    until(() -> Engine.last("IAPManager.onRequestProductsSucceeded") != null);

    Object[] got = Engine.last("IAPManager.onRequestProductsSucceeded");
    // The unknown "none" is left out, and the known products keep their requested order.
    assertArrayEquals(new String[] {"coins", "vip"}, (String[]) got[0]);
    assertArrayEquals(new String[] {"$1.23", "€4.99"}, (String[]) got[1]);
    // A subscription is priced by its first paid phase.
    assertArrayEquals(new long[] {1235, 4990}, (long[]) got[2]);
    assertArrayEquals(new String[] {"USD", "EUR"}, (String[]) got[3]);
    assertEquals(1, got[4]);
  }

  @Test
  public void requestProductsFailures() throws Exception {
    // Asked before any connection, this fails with 19; the unknown "none" asked after connecting
    // fails with 20.
    IAPManager.requestProducts(new String[] {"coins"});
    Store.addSubscriptionOffer("trial", new PricingPhase("Free", 0, "EUR"));
    start("u1");
    IAPManager.requestProducts(new String[] {"none"});
    until(() -> args("onRequestProductsFailed", 0).size() == 2);
    settle();
    assertEquals(List.of(19, 20), args("onRequestProductsFailed", 0));

    // A subscription with no paid phase gets no displayed price.
    IAPManager.requestProducts(new String[] {"trial"});
    settle("onRequestProductsSucceeded");
    Object[] got = Engine.last("IAPManager.onRequestProductsSucceeded");
    assertArrayEquals(new String[] {"trial"}, (String[]) got[0]);
    // The id is still reported, but the price array is empty because the trial's only phase is
    // free.
    assertEquals(0, ((String[]) got[1]).length);
  }

  @Test
  public void purchaseProductReportsTheFlowsOutcome() throws Exception {
    Store.addInAppProduct("coins", "$0.99", 990000, "USD");
    start("u1");
    // Cleared after connecting, so the names below hold only this purchase's calls.
    Engine.reset();

    // Nothing is queued in the store, so the flow ends in failure code 1.
    IAPManager.purchaseProduct("coins", false, "u1");
    settle("observeWrapup", "onPurchaseProductFailed");
    // The worker's observeWrapup and the store's answer on the main looper may come in either order.
    assertEquals(List.of("IAPManager.isAmazonPlatform", "IAPManager.observeWrapup", "IAPManager.onPurchaseProductFailed"),
        Engine.names().stream().sorted().collect(Collectors.toList()));
    assertEquals(List.of(1), args("onPurchaseProductFailed", 0));

    // The queued purchase is what the next flow returns. Its empty orderId is reported as
    // "coins,1234", the product id and purchase time joined.
    Store.queuePurchase(INAPP, json("coins", "t1", "", false, null), "sig");
    IAPManager.purchaseProduct("coins", false, "u1");
    settle("onPurchaseProductSucceeded");
    Object[] got = Engine.last("IAPManager.onPurchaseProductSucceeded");
    assertArrayEquals(new Object[] {"coins", "coins,1234", "t1"}, new Object[] {got[0], got[1], got[2]});
    assertEquals("sig", got[4]);
    // The purchase carries the user the flow was started for.
    assertEquals("u1", new JSONObject(new JSONObject((String) got[3]).getString("obfuscatedAccountId")).getString("UserId"));
  }

  @Test
  public void purchaseProductFailuresAndAlreadyOwned() throws Exception {
    // Before connecting this fails with 19 and "none" then fails with 20. "vip" as a subscription,
    // with subscriptions unsupported, fails with -2 during the call itself, since nothing is
    // waited for before the check.
    IAPManager.purchaseProduct("coins", false, "u1");
    Store.addInAppProduct("coins", "$0.99", 990000, "USD");
    start("u1");
    IAPManager.purchaseProduct("none", false, "u1");
    until(() -> args("onPurchaseProductFailed", 0).size() == 2);
    settle();
    Store.setSubscriptionsSupported(false);
    IAPManager.purchaseProduct("vip", true, "u1");
    assertEquals(List.of(19, 20, -2), args("onPurchaseProductFailed", 0));

    // Already owned: the owned purchase is acknowledged and reported by the scan.
    Purchase owned = Store.addPurchase(INAPP, json("coins", "t1", "o1", false, null), "sig");
    IAPManager.purchaseProduct("coins", false, "u1");
    settle("onPurchaseProductSucceeded");
    // The owned purchase's order id o1 is what gets reported as the success.
    assertEquals(List.of("o1"), args("onPurchaseProductSucceeded", 1));
    assertTrue(owned.isAcknowledged());
  }

  @Test
  public void verifyPurchaseJson() throws Exception {
    String withOrder = json("coins", "t1", "o1", true, null);
    // A purchased state returns true and reports the product, order id, token, the JSON itself and
    // the signature.
    assertTrue(IAPManager.verifyPurchase(withOrder, "sig"));
    assertArrayEquals(new Object[] {"coins", "o1", "t1", withOrder, "sig"}, Engine.last("IAPManager.onPurchaseProductSucceeded"));
    // A null orderId is replaced by the product id and purchase time.
    assertTrue(IAPManager.verifyPurchase(json("coins", "t2", null, true, null), "sig"));
    assertEquals("coins,1234", Engine.last("IAPManager.onPurchaseProductSucceeded")[1]);

    // Purchase state 2 returns false and reports nothing, so the success count stays at 2; JSON
    // without the needed fields throws.
    assertFalse(IAPManager.verifyPurchase(new JSONObject(withOrder).put("purchaseState", 2).toString(), "sig"));
    assertEquals(2, Engine.calls("IAPManager.onPurchaseProductSucceeded").size());
    assertThrows(JSONException.class, () -> IAPManager.verifyPurchase("{\"productId\":\"coins\"}", "sig"));
  }

  @Test
  public void consumeProductReportsAndScansAgain() throws Exception {
    start("u1");
    Store.addPurchase(INAPP, json("coins", "t1", "o1", true, null), "sig");
    Store.addPurchase(INAPP, json("gems", "t2", "o2", true, null), "sig");

    // Success echoes the order id and the flag passed in, and then a new scan reports what is
    // still owned.
    IAPManager.consumeProduct("o1", "t1", true);
    settle("onConsumeProductSucceeded", "onPurchaseProductSucceeded");
    assertArrayEquals(new Object[] {"o1", true}, Engine.last("IAPManager.onConsumeProductSucceeded"));
    // The scan that follows reports the purchase still owned.
    assertEquals(List.of("gems"), args("onPurchaseProductSucceeded", 0));
  }

  @Test
  public void consumeProductFailures() throws Exception {
    // The failure codes in order: 19 before connecting, 8 with the unknown token "none", and -1
    // after the connection is ended behind IAPManager's back. The same client is ready again at
    // the end.
    IAPManager.consumeProduct("o0", "t0", false);
    start("u1");
    IAPManager.consumeProduct("o1", "none", false);
    until(() -> args("onConsumeProductFailed", 0).size() == 2);
    settle();
    BillingClient client = IAPManager.billingClient;
    client.endConnection();
    IAPManager.consumeProduct("o2", "t2", false);
    until(() -> args("onConsumeProductFailed", 0).size() == 3);
    settle();

    assertEquals(List.of("o0", "o1", "o2"), args("onConsumeProductFailed", 0));
    assertEquals(List.of(19, 8, -1), args("onConsumeProductFailed", 1));
    assertTrue(client.isReady());
  }

  @Test
  public void ownedPurchasesAreReportedAtConnection() throws Exception {
    Purchase coins = Store.addPurchase(INAPP, json("coins", "t1", "o1", false, null), "sig");
    // Subscriptions are reported only for the current user, so the one for u2 and the one with no
    // user stay unreported.
    Store.addPurchase(SUBS, json("vip", "t2", "o2", true, "u2"), "sig");
    Store.addPurchase(SUBS, json("plus", "t3", "o3", true, null), "sig");
    Store.addPurchase(SUBS, json("vip", "t4", "o4", true, "u1"), "sig");

    start("u1");
    // The acknowledged subscription is reported at once, the in-app item once acknowledged.
    assertEquals(List.of("o4", "o1"), args("onPurchaseProductSucceeded", 1));
    assertTrue(coins.isAcknowledged());
  }

  @Test
  public void subscriptionBoughtIsFoundAgainOnlyForItsUser() throws Exception {
    Store.addSubscriptionOffer("vip", new PricingPhase("€4.99", 4990000, "EUR"));
    start("u1");
    // Queued without a user; the flow stamps it with u1, so a later scan for u1 finds it again.
    Store.queuePurchase(SUBS, json("vip", "t1", "o1", false, null), "sig");
    IAPManager.purchaseProduct("vip", true, "u1");
    settle("onPurchaseProductSucceeded");

    // The scan for u1 reports o1 a second time.
    IAPManager.checkForUnconsumedProducts();
    until(() -> args("onPurchaseProductSucceeded", 1).size() == 2);
    settle();
    // After the switch to u2 the scan reports nothing, which leaves two reports.
    IAPManager.setUserId("u2");
    IAPManager.checkForUnconsumedProducts();
    settle();
    assertEquals(List.of("o1", "o1"), args("onPurchaseProductSucceeded", 1));
  }

  @Test
  public void revokeDropsQueuedRequestsAndCancelLetsAPurchaseGoOn() throws Exception {
    Store.addInAppProduct("coins", "$0.99", 990000, "USD");
    start("u1");
    IAPManager.purchaseProduct("coins", false, "u1");
    IAPManager.purchaseProduct("coins", false, "u1");
    // The second purchase waits on the first, whose flow the main looper has not run yet.
    for (long end = System.currentTimeMillis() + 10000; !IAPManager.queue.isEmpty(); Thread.sleep(1)) {
      assertTrue(System.currentTimeMillis() < end);
    }
    // This request is revoked before it runs, and the cancel lets both purchases finish, each
    // failing with code 1.
    IAPManager.requestProducts(new String[] {"coins"});
    IAPManager.revokeProductsRequest();
    IAPManager.cancelPurchasingProduct();
    until(() -> args("onPurchaseProductFailed", 0).size() == 2);
    settle();

    assertEquals(2, Engine.calls("IAPManager.observeWrapup").size());
    assertEquals(List.of(1, 1), args("onPurchaseProductFailed", 0));
    // No request callback of either kind was recorded.
    assertFalse(Engine.names().toString().contains("RequestProducts"));
  }
}
