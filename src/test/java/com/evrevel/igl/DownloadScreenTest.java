/*
 * Robolectric tests for the expansion-file download screen, covering its storage request, service
 * binding, status and progress display, buttons, completion and restart by alarm. Each test
 * launches the activity through Start.launch and then drives it with Instrumentation lifecycle
 * calls and downloader callbacks. The small helpers read views by id, answer the permission
 * request and start the pending downloader service, and each one idles the main looper so that
 * posted work runs before the asserts. Engine.reset in setUp clears the recorded engine calls that
 * one test checks.
 */
package com.evrevel.igl;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cydero.headshot.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import start.Start;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class DownloadScreenTest {
  /**
   * Drives the activity lifecycle (pause, resume, stop) from the tests, much as the system would.
   */
  static final Instrumentation SYSTEM = InstrumentationRegistry.getInstrumentation();
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The activity under test, set anew by every test before any helper that reads views is used.
   */
  Activity a;

  @Before
  public void setUp() {
    Engine.reset();
  }

  /**
   * Runs everything queued on the main looper, so that work the activity posts is done before the
   * next assert.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  String text(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  int shown(int id) {
    return a.findViewById(id).getVisibility();
  }

  void click(int id) {
    a.findViewById(id).performClick();
    idle();
  }

  /** The storage request's answer, given while the system dialog has paused the activity. */
  void grant() {
    // The pause has to come first: onRequestPermissionsResult is then answered to a paused
    // activity, which is the order the system dialog produces.
    SYSTEM.callActivityOnPause(a);
    shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    // 0 is PackageManager.PERMISSION_GRANTED, and the request code is echoed from the last request
    // so that the activity accepts the answer.
    a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
        new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {0});
  }

  DownloaderService resume() throws Exception {
    // Takes the first started service, so this only works after grant() has made the activity
    // start the downloader; the activity is resumed afterwards so that it binds to a service that
    // already exists.
    DownloaderService service = (DownloaderService) Start.runStartedServices(app).get(0);
    SYSTEM.callActivityOnResume(a);
    idle();
    return service;
  }

  @Test
  public void launchWithoutExpansionFileShowsTheRefusedLicence() throws Exception {
    a = Start.launch(true, false);

    assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
    assertEquals(GONE, shown(R.id.downloaderDashboard));
    // No game layout is built while the download has not completed.
    assertNull(a.mainLayout);
    SYSTEM.callActivityOnPause(a);
    SYSTEM.callActivityOnStop(a);
    // Stopping the activity releases its binding to the downloader service, which leaves exactly
    // one unbound connection.
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
  }

  @Test
  public void storageIsAskedBeforeTheDownloadStarts() throws Exception {
    // With false as the first argument the storage request follows at once, and until it is
    // answered there is no status view and no started service.
    a = Start.launch(false, false);
    assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertNull(a.findViewById(R.id.statusText));
    assertNull(shadowOf(app).peekNextStartedService());

    grant();
    DownloaderService service = resume();

    // The service's notification intent must reopen the activity as a launcher MAIN intent.
    Intent reopen = shadowOf(service.getPendingIntent()).getSavedIntent();
    assertEquals(Activity.class.getName(), reopen.getComponent().getClassName());
    assertEquals(Intent.ACTION_MAIN, reopen.getAction());
    assertTrue(reopen.hasCategory(Intent.CATEGORY_LAUNCHER));
    assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
  }

  @Test
  public void statesAndProgressAreShown() throws Exception {
    a = Start.launch(true, false);
    ProgressBar bar = a.findViewById(R.id.progressBar);

    a.onDownloadStateChanged(STATE_DOWNLOADING);
    assertEquals(app.getString(R.string.state_downloading), text(R.id.statusText));
    assertEquals(VISIBLE, shown(R.id.downloaderDashboard));
    assertEquals(GONE, shown(R.id.approveCellular));
    assertFalse(bar.isIndeterminate());
    // 3 GiB, a quarter done: the bar counts 256-byte units.
    a.onDownloadProgress(new DownloadProgressInfo(3L << 30, 3L << 28, 65000, 512.5f));
    // Worked example: 3 << 30 bytes divided into 256-byte units gives 3 << 22, and the quarter, 3
    // << 28 bytes, gives 3 << 20; 65000 ms shows as 1:05.
    assertEquals(3 << 22, bar.getMax());
    assertEquals(3 << 20, bar.getProgress());
    assertEquals("25%", text(R.id.progressAsPercentage));
    assertEquals("768.00MB / 3072.00MB", text(R.id.progressAsFraction));
    assertEquals("512.50 KB/s", text(R.id.progressAverageSpeed));
    assertEquals("Time remaining: 1:05", text(R.id.progressTimeRemaining));

    ((TextView) a.findViewById(R.id.statusText)).setText("");
    a.onDownloadStateChanged(STATE_DOWNLOADING);
    assertEquals("", text(R.id.statusText));

    a.onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION);
    assertEquals(app.getString(R.string.state_paused_need_cellular), text(R.id.statusText));
    assertEquals(GONE, shown(R.id.downloaderDashboard));
    assertEquals(VISIBLE, shown(R.id.approveCellular));

    a.onDownloadStateChanged(STATE_CONNECTING);
    assertEquals(VISIBLE, shown(R.id.downloaderDashboard));
    assertEquals(GONE, shown(R.id.approveCellular));
    // Connecting has no byte count yet, so the bar becomes indeterminate.
    assertTrue(bar.isIndeterminate());
  }

  @Test
  public void buttonsDriveTheService() throws Exception {
    a = Start.launch(false, false);
    grant();
    // Pressing Pause before the service exists still flips the label, so the button's state is
    // kept by the activity itself.
    click(R.id.pauseButton);
    assertEquals("Resume", text(R.id.pauseButton));
    DownloaderService service = resume();

    click(R.id.pauseButton);
    assertEquals("Pause", text(R.id.pauseButton));
    assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
    click(R.id.pauseButton);
    assertEquals("Resume", text(R.id.pauseButton));
    assertEquals(app.getString(R.string.state_paused_by_request), text(R.id.statusText));

    click(R.id.wifiSettingsButton);
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

    a.onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION);
    click(R.id.resumeOverCellular);
    // Resuming over cellular sets download flag 1 on the service and hides the cellular prompt
    // again.
    assertEquals(1, service.getDownloadFlags());
    assertEquals(GONE, shown(R.id.approveCellular));
    assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
  }

  @Test
  public void completedDownloadBuildsTheGameView() throws Exception {
    a = Start.launch(true, false);
    a.onDownloadStateChanged(STATE_COMPLETED);
    idle();

    // Completion attaches the GL view to the main layout, resumes it and starts the engine
    // surface.
    assertSame(a.mainLayout, a.glSurfaceView.getParent());
    assertFalse(a.isPaused);
    assertTrue(Engine.names().contains("GlSurfaceView.start"));
  }

  @Test
  public void completedDownloadAsksForRevokedStorageFirst() throws Exception {
    a = Start.launch(true, false);
    shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
    a.onDownloadStateChanged(STATE_COMPLETED);
    assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertNull(a.mainLayout);

    // The expansion file has to exist before the grant, because the game is built only once
    // storage is available again after the resume.
    File obb = new File(Helper.getAPKExpansionPath());
    obb.getParentFile().mkdirs();
    obb.createNewFile();
    grant();
    SYSTEM.callActivityOnResume(a);
    idle();
    assertSame(a.mainLayout, a.glSurfaceView.getParent());
    assertFalse(a.isPaused);
  }

  @Test
  public void alarmRestartsTheService() throws Exception {
    a = Start.launch(true, false);
    // The alarm receiver starts APKExpansionService.
    new APKExpansionReceiver().onReceive(app, new Intent());
    assertEquals(APKExpansionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    // Android refuses to start services from the background; the receiver must absorb that
    // IllegalStateException, and the screen then shows the paused state ("Resume").
    new APKExpansionReceiver().onReceive(new ContextWrapper(app) {
      @Override
      public android.content.ComponentName startService(Intent service) {
        throw new IllegalStateException("app in background");
      }
    }, new Intent());
    assertEquals("Resume", text(R.id.pauseButton));
  }
}
