/*
 * Launches the app with storage granted and the expansion file present. Then checks that the game
 * surface, splash and video layout sit directly in the main layout, that the loading view exists,
 * and that the engine saw the start and a window focus gain.
 */
package start;

import com.evrevel.igl.Activity;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class LaunchTest {

  @Before
  public void setUp() {
    // Clears the calls left by earlier tests, so the checks see only this launch.
    Engine.reset();
  }

  @Test
  public void launchWithStorageAndExpansionFileBuildsTheGameView() throws Exception {
    Activity activity = Start.launch(true, true);

    assertSame(activity.mainLayout, activity.glSurfaceView.getParent());
    assertSame(activity.mainLayout, activity.splashView.getParent());
    assertSame(activity.mainLayout, activity.videoView.layout.getParent());
    assertNotNull(activity.loadingView);
    assertTrue(Engine.names().contains("GlSurfaceView.start"));
    assertTrue(Engine.calls().toString().contains("Activity.onFocusChanged(true)"));
  }
}
