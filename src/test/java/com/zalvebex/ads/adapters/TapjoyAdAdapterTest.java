/*
 * Robolectric tests for TapjoyAdAdapter against the Tapjoy class, whose connect result, content
 * availability and request outcome the tests switch. The adapter's callbacks arrive through the
 * main looper, so reported idles it before reading and clearing what the adapter reported. setUp
 * resets the adapter's static connection flags by reflection, and tearDown restores Tapjoy's
 * switches for the next test.
 */
package com.zalvebex.ads.adapters;

import com.evrevel.igl.Activity;
import com.tapjoy.Tapjoy;

import start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TapjoyAdAdapterTest {
  private Activity app;
  private final HashMap<String, String> params = new HashMap<>();

  @Before
  public void setUp() throws Exception {
    app = Start.launch(true, true);
    // The adapter's connection state is static: start each test unconnected.
    for (String name : new String[] {"initialized", "hasConnected"}) {
      Field field = TapjoyAdAdapter.class.getDeclaredField(name);
      field.setAccessible(true);
      field.setBoolean(null, false);
    }
    params.put("tapjoy_key", "k1");
    params.put("tapjoy_user_id", "player");
    params.put("tapjoy_placement_id", "p");
    params.put("isRewarded", "true");
  }

  @After
  public void tearDown() {
    Tapjoy.setConnectSucceeds(true);
    Tapjoy.setContentAvailable(false);
    Tapjoy.setRequestFails(false);
  }

  /**
   * Clearing after reading means each check sees only what the latest step reported.
   */
  private static String reported(NetworkWrapper adapter) {
    shadowOf(getMainLooper()).idle();
    String reported = adapter.reported.toString();
    adapter.reported.clear();
    return reported;
  }

  @Test
  public void connectsOnceLoadsAndShowsARewardedAd() {
    TapjoyAdAdapter a = new TapjoyAdAdapter(), b = new TapjoyAdAdapter();
    Tapjoy.setConnectSucceeds(false);
    a.init(app, params);
    // A failed connect reports a load failure. The next init connects with k1, and b's init with
    // k2 does not replace it, as the key check shows.
    assertEquals("[onAdFailedToLoad PROVIDER_ADAPTER_ERROR]", reported(a));
    Tapjoy.setConnectSucceeds(true);
    a.init(app, params);
    params.put("tapjoy_key", "k2");
    b.init(app, params);
    reported(a);
    assertTrue(Tapjoy.isConnected());
    assertEquals("k1 player", Tapjoy.sdkKey + " " + Tapjoy.userID);
    b.loadAd(app, params);
    // Without available content the load fails; once content is available it loads, and a rewarded
    // display reports the rewarded completion between display and close.
    assertEquals("[onAdFailedToLoad PROVIDER_ADAPTER_ERROR]", reported(b));
    Tapjoy.setContentAvailable(true);
    b.loadAd(app, params);
    assertEquals("[onAdLoaded]", reported(b));
    b.displayAd();
    assertEquals("[onAdDisplayed, onRewardedVideoCompleted, onAdCompleted, onAdClosed]", reported(b));
  }

  @Test
  public void loadAndDisplayReportTheirErrors() {
    TapjoyAdAdapter a = new TapjoyAdAdapter();
    a.loadAd(app, params);
    // Loading before any init reports LOAD_NOT_STARTED, and displaying with nothing loaded reports
    // a display failure.
    assertEquals("[onAdFailedToLoad PROVIDER_LOAD_NOT_STARTED]", reported(a));
    params.remove("isRewarded");
    a.init(app, params);
    reported(a);
    a.displayAd();
    assertEquals("[onAdFailedToDisplay]", reported(a));
    a.loadAd(app, new HashMap<>());
    assertEquals("[onAdFailedToLoad INVALID_PARAMETERS]", reported(a));
    Tapjoy.setRequestFails(true);
    a.loadAd(app, params);
    assertEquals("[onAdFailedToLoad PROVIDER_ADAPTER_ERROR]", reported(a));
    Tapjoy.setRequestFails(false);
    Tapjoy.setContentAvailable(true);
    a.loadAd(app, params);
    assertEquals("[onAdLoaded]", reported(a));
    a.displayAd();
    // Without isRewarded the display sequence has no onRewardedVideoCompleted.
    assertEquals("[onAdDisplayed, onAdCompleted, onAdClosed]", reported(a));
  }
}
