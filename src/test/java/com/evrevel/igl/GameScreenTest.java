/*
 * Robolectric tests for the game activity: the storage permission flow, the GL surface and
 * lifecycle calls forwarded to the engine, touch and back input, deep links, the engine's dialogs,
 * view scaling and measuring. The static helpers stand in for the system and for the engine:
 * surface() plays the SurfaceHolder callbacks, event() builds multi-touch MotionEvents, and
 * onGameThread() and modal() call from a thread other than the main one, the way the engine does.
 * Engine records every call that reaches it, and calls() filters that record so that tests can
 * compare ordered call lists as text. setUp clears the engine record and the static Browser state,
 * because they outlive each activity.
 */
package com.evrevel.igl;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

import start.Start;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.DialogInterface.*;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GameScreenTest {
  /**
   * Lets tests step the activity through pause, stop, restart, start, resume and destroy in an
   * exact order.
   */
  static final Instrumentation SYSTEM = InstrumentationRegistry.getInstrumentation();

  @Before
  public void setUp() {
    Engine.reset();
    // Browser keeps a static instance and state, which would otherwise carry over between tests.
    Browser.instance = null;
    Browser.setState(0);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Does what the system does with a view's surface: creates and sizes it, or destroys it. */
  static void surface(SurfaceView view, boolean created) {
    // Robolectric's fake holder keeps the callbacks the view registered, so playing them here
    // reaches the activity's surface code.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      if (created) {
        callback.surfaceCreated(holder);
      } else {
        callback.surfaceDestroyed(holder);
      }
    }
    if (created) {
      // The size matches the 640x360 dp landscape qualifiers at mdpi.
      holder.emitSurfaceChanged(1, 640, 360);
    }
  }

  /** The launched game with its GL surface created, the engine running and the splash gone. */
  static Activity running() throws Exception {
    Activity a = Start.launch(true, true);
    surface(a.glSurfaceView, true);
    // Sent to let the engine consider the surface ready, and the idle then runs whatever that
    // posts to the main thread.
    GlSurfaceView.ready();
    idle();
    assertFalse(a.splashView.isVisible()); // without a playable splash it counts as finished
    return a;
  }

  /** The recorded engine calls whose name starts with a match of the pattern, as text. */
  static String calls(String pattern) {
    // The pattern is wrapped in a group so that an alternation such as "A|B" applies as a whole to
    // the start of the name: "GlSurfaceView.[^i]|Activity" keeps the Activity calls and every
    // GlSurfaceView call except those whose method name begins with i.
    return Engine.calls().stream().filter(c -> c.name.matches("(" + pattern + ").*")).map(Object::toString).collect(Collectors.joining(", "));
  }

  static void onGameThread(Runnable call) throws InterruptedException {
    // The code under test then runs off the main thread, as it does when the engine calls it; join
    // makes the test wait until the call has returned.
    Thread game = new Thread(call);
    game.start();
    game.join();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static String title() {
    return shadowOf(dialog()).getTitle().toString();
  }

  static void press(int which) {
    // The idle lets the click's posted handlers and dismissals run.
    dialog().getButton(which).performClick();
    idle();
  }

  @Test
  public void storagePermissionExplainedAskedAndGrantedBuildsTheGame() throws Exception {
    Activity a = Start.launch(false, true);
    assertNull(a.mainLayout);
    // The explanation dialog comes first, and no request is made until its positive button is
    // pressed.
    assertEquals("Permission required", title());
    assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Headshot needs access"));
    assertNull(shadowOf(a).getLastRequestedPermission());
    press(BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
    assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    // Same order as the system dialog: the activity is paused, the grant is answered, then it
    // resumes and builds the game.
    SYSTEM.callActivityOnPause(a);
    shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
    SYSTEM.callActivityOnResume(a);
    assertSame(a.mainLayout, a.glSurfaceView.getParent());
    assertTrue(a.isActive);
  }

  @Test
  public void storageDeniedRetriesThenOpensSettingsAndNextLaunchAsksAtOnce() throws Exception {
    Activity a = Start.launch(false, true);
    press(BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
    // With the rationale flag true, a denial (-1) leads to a "Permission needed" dialog, whose
    // positive button requests the permission again.
    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
    assertEquals("Permission needed", title());
    press(BUTTON_POSITIVE);
    assertNotSame(request, shadowOf(a).getLastRequestedPermission());
    // With the rationale flag false, the denial counts as permanent: the dialog now offers the
    // app's settings page instead of another request.
    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
    assertEquals("Permission denied", title());
    assertTrue(shadowOf(dialog()).getMessage().toString().contains("the Storage permission"));
    press(BUTTON_POSITIVE);
    Intent settings = shadowOf(a).getNextStartedActivity();
    assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.cydero.headshot", settings.getDataString());
    AlertDialog last = dialog();
    // On the next launch the permission is requested directly, without a new dialog, so the latest
    // dialog is still the old one.
    Activity next = Start.launch(false, true);
    assertSame(last, dialog());
    assertArrayEquals(request.requestedPermissions, shadowOf(next).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void gameViewAndLifecycleReachTheEngine() throws Exception {
    Activity a = Start.launch(true, true);
    assertEquals(27, a.loadingView.getLayoutParams().width); // 24 px scaled by 360 / 320
    View decor = a.getWindow().getDecorView();
    // Resetting here drops the calls made during the launch, so only the calls from the steps
    // below are compared.
    Engine.reset();
    surface(a.glSurfaceView, true);
    a.onWindowFocusChanged(false);
    SYSTEM.callActivityOnPause(a);
    SYSTEM.callActivityOnStop(a);
    // Clearing the flags shows that regaining focus puts the immersive flag back.
    decor.setSystemUiVisibility(0);
    SYSTEM.callActivityOnRestart(a);
    SYSTEM.callActivityOnStart(a);
    SYSTEM.callActivityOnResume(a);
    a.onWindowFocusChanged(true);
    assertTrue((decor.getSystemUiVisibility() & SYSTEM_UI_FLAG_IMMERSIVE) != 0);
    a.onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
    a.onTrimMemory(TRIM_MEMORY_BACKGROUND);
    Configuration turned = new Configuration(a.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_PORTRAIT;
    a.onConfigurationChanged(turned);
    // A portrait configuration takes the main layout out of its parent, and going back to
    // landscape attaches it again.
    assertNull(a.mainLayout.getParent());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    a.onConfigurationChanged(turned);
    assertNotNull(a.mainLayout.getParent());
    Activity.disableDeviceSleep(true);
    idle();
    assertTrue(a.glSurfaceView.getKeepScreenOn());
    surface(a.glSurfaceView, false);
    SYSTEM.callActivityOnDestroy(a);
    // The ordered list proves the pairing: each stop suspends and drops the surface, each resume
    // passes the surface and resumes, memory trimming reaches the engine, and destroy ends with
    // destroySurface before destroy.
    assertEquals("GlSurfaceView.changeSurface(null), GlSurfaceView.resume(), GlSurfaceView.changeSurfaceSize(), "
        + "Activity.onFocusChanged(false), GlSurfaceView.suspend(), GlSurfaceView.destroySurface(), "
        + "Activity.onFocusChanged(false), Activity.onFocusChanged(true), GlSurfaceView.changeSurface(null), "
        + "GlSurfaceView.resume(), Activity.pruneMemory(true), GlSurfaceView.suspend(), "
        + "GlSurfaceView.destroySurface(), GlSurfaceView.destroy()", calls("GlSurfaceView.[^i]|Activity"));
  }

  static MotionEvent event(int action, float... xy) {
    // xy holds interleaved x, y pairs, so an odd trailing value is ignored.
    int n = xy.length / 2;
    int[] ids = new int[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      // Pointer ids are i * 5 (0, 5, ...), so they differ from pointer indices and the test proves
      // that ids, not indices, reach the engine.
      ids[i] = i * 5;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    return MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void touchesAndBackReachTheEngine() throws Exception {
    Activity a = running();
    GlSurfaceView.setContentScale(1f);
    Engine.reset();
    // An action's pointer index sits above ACTION_POINTER_INDEX_SHIFT, so this marks the event as
    // concerning pointer index 1, whose id is 5.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
    a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
    a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
    a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 32, 42));
    a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 12, 22));
    a.onBackPressed();
    // Pointer-down and pointer-up report only the pointer that changed, while move and cancel
    // report every pointer still present, as parallel arrays of ids, x and y.
    assertEquals("[GlSurfaceView.beginTouch(0, 10.0, 20.0), GlSurfaceView.beginTouch(5, 30.0, 40.0), "
        + "GlSurfaceView.moveTouches([0, 5], [11.0, 31.0], [21.0, 41.0]), GlSurfaceView.endTouch(5, 32.0, 42.0), "
        + "GlSurfaceView.cancelTouches([0], [12.0], [22.0]), GlSurfaceView.back()]", Engine.calls().toString());
    GlSurfaceView.setContentScale(2f);
    Engine.reset();
    a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
    // With content scale 2 the coordinates are doubled: (10, 20) arrives as (20, 40).
    assertEquals("[GlSurfaceView.beginTouch(0, 20.0, 40.0)]", Engine.calls().toString());
  }

  @Test
  public void linksReachTheEngine() throws Exception {
    Activity a = Start.launch(true, true);
    assertEquals("", Helper.getOpenURL());
    // A VIEW intent delivered to the running activity is passed on to the engine as a link.
    SYSTEM.callActivityOnNewIntent(a, new Intent(Intent.ACTION_VIEW, Uri.parse("headshot://loggedin?code=7")));
    assertEquals("Activity.openURL(headshot://loggedin?code=7)", calls("Activity.openURL"));
    a.setIntent(new Intent().putExtra("URL", "https://x.test/a"));
    assertEquals("https://x.test/a", Helper.getOpenURL());
    // When an intent has both, its data URI wins over the "URL" extra.
    a.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("headshot://b")).putExtra("URL", "https://x.test/a"));
    assertEquals("headshot://b", Helper.getOpenURL());
  }

  @Test
  public void engineDialogReportsThePressedButton() throws Exception {
    Activity a = Start.launch(true, true);
    // YES_NO_CANCEL is requested from a non-main thread, so the dialog is only built after the
    // idle.
    onGameThread(() -> a.showDialogOnUiThread("Title", "Text", Helper.DIALOG_BUTTON_YES_NO_CANCEL));
    idle();
    assertEquals("Title", title());
    assertEquals("No", dialog().getButton(BUTTON_NEGATIVE).getText());
    press(BUTTON_NEGATIVE);
    // Pressing No reports 16 and dismisses the dialog.
    assertEquals("Application.onDialogCallback(16)", calls("Application"));
    assertFalse(dialog().isShowing());
  }

  @Test
  public void scaleViewScalesSizesMarginsPaddingAndTextButKeepsMatchAndWrap() {
    LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
    android.widget.TextView text = new android.widget.TextView(RuntimeEnvironment.getApplication());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(10, 20, 30, 40);
    parent.addView(text, lp);
    parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));
    text.setPadding(2, 4, 6, 8);
    text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 10);
    // Worked example at 1.5: height 8 becomes 12, width 100 becomes 150, margins 10/20/30/40
    // become 15/30/45/60, padding 2/4/6/8 becomes 3/6/9/12 and text 10 px becomes 15; MATCH_PARENT
    // (-1) and WRAP_CONTENT (-2) keep their values.
    Activity.scaleView(parent, 1.5f);
    assertEquals("-1x12 150x-2 15 30 45 60 3 6 9 12 15.0", parent.getLayoutParams().width + "x" + parent.getLayoutParams().height
        + " " + lp.width + "x" + lp.height + " " + lp.leftMargin + " " + lp.topMargin + " " + lp.rightMargin + " " + lp.bottomMargin
        + " " + text.getPaddingLeft() + " " + text.getPaddingTop() + " " + text.getPaddingRight() + " " + text.getPaddingBottom()
        + " " + text.getTextSize());
  }

  static String buttons() {
    StringBuilder text = new StringBuilder();
    for (int which : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
      View button = dialog().getButton(which);
      // A hidden button shows as "-", so the string gives the layout of positive, negative and
      // neutral in that order.
      text.append(button.getVisibility() == View.VISIBLE ? ((android.widget.Button) button).getText() : "-").append(' ');
    }
    return text.toString().trim();
  }

  @Test
  public void dialogFlagsChooseButtonsAndResults() throws Exception {
    Activity a = Start.launch(true, true);
    // With no flags only an Ignore button is shown, and it reports 0; when flags are combined only
    // three buttons can be shown, and the row shows which labels win.
    Object[][] cases = {
        // flags, buttons shown (positive negative neutral), button pressed, result reported
        {0, "- - Ignore", BUTTON_NEUTRAL, 0},
        {0x2 | 0x8 | 0x10 | 0x40 | 0x4 | 0x80, "Ok No Cancel", BUTTON_POSITIVE, 0x2},
        {Helper.DIALOG_BUTTON_ABORT_RETRY_IGNORE, "Retry Abort Ignore", BUTTON_NEUTRAL, 0x80},
        {Helper.DIALOG_BUTTON_RETRY_CANCEL, "Retry - Cancel", BUTTON_POSITIVE, 0x20},
        {Helper.DIALOG_BUTTON_ABORT_IGNORE, "- Abort Ignore", BUTTON_NEGATIVE, 0x40},
        {Helper.DIALOG_BUTTON_OK_CANCEL, "Ok - Cancel", BUTTON_NEUTRAL, 0x4},
        {Helper.DIALOG_BUTTON_YES_NO, "Yes No -", BUTTON_POSITIVE, 0x8},
        {Helper.DIALOG_BUTTON_SUPPORT_QUIT, "Quit Support -", BUTTON_NEGATIVE, 0x200},
    };
    for (Object[] c : cases) {
      Engine.reset();
      // Each case begins from an empty engine record, so calls() sees only this dialog's callback.
      a.showDialog("T", "M", (Integer) c[0]);
      assertEquals(c[1], buttons());
      press((Integer) c[2]);
      assertEquals("Application.onDialogCallback(" + c[3] + ")", calls("Application"));
    }
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid())); // by Support
    ShadowProcess.clearKilledProcesses();
    Engine.reset();
    // The Quit button kills the process as well.
    a.showDialog("T", "M", Helper.DIALOG_BUTTON_QUIT);
    press(BUTTON_POSITIVE);
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    a.showDialog("T", "M", Helper.DIALOG_BUTTON_YES_NO);
    // Pausing dismisses an open dialog and reports 0 to the engine, as if no button had been
    // pressed.
    SYSTEM.callActivityOnPause(a);
    assertFalse(dialog().isShowing());
    assertEquals("Application.onDialogCallback(0)", calls("Application"));
  }

  /** Calls a private Helper.showModal form from a game thread, presses a button and returns its result. */
  static Object modal(int which, Class<?>[] types, Object... args) throws Exception {
    // showModal is private and overloaded, so the parameter types choose which form is called.
    Method showModal = Helper.class.getDeclaredMethod("showModal", types);
    showModal.setAccessible(true);
    Object[] result = new Object[1];
    Thread game = new Thread(() -> {
      try {
        result[0] = showModal.invoke(null, args);
      } catch (ReflectiveOperationException e) {
        // A reflective failure is returned as the result instead of being lost on the other
        // thread.
        result[0] = e;
      }
    });
    game.start();
    // Spins until the game thread blocks inside showModal; only then is the dialog posted, ready
    // to be shown by the idle and pressed.
    while (game.getState() != Thread.State.WAITING) {
      Thread.yield();
    }
    idle();
    press(which);
    // The bounded join and the isAlive check turn a thread that never wakes into a failure instead
    // of a hang.
    game.join(5000);
    assertFalse(game.isAlive());
    return result[0];
  }

  @Test
  public void modalDialogsBlockTheGameThreadUntilPressed() throws Exception {
    Start.launch(true, true);
    Class<?>[] choice = {String.class, String[].class, String.class, String.class};
    String[] three = {"No", "Later", "Yes"};
    // With three choices the positive button returns index 2 and the neutral one returns 1; with
    // two choices the positive one returns 1, so positive always maps to the last choice.
    assertEquals(2, modal(BUTTON_POSITIVE, choice, "Pick", three, "tag", "text"));
    assertEquals("Pick", title());
    // The tag and the text are joined by a newline to form the message.
    assertEquals("tag\ntext", shadowOf(dialog()).getMessage().toString());
    assertEquals(1, modal(BUTTON_NEUTRAL, choice, "Pick", three, "tag", "text"));
    assertEquals(1, modal(BUTTON_POSITIVE, choice, "Pick", new String[] {"No", "Yes"}, "tag", "text"));
    Class<?>[] assertion = {boolean.class, String.class, String.class};
    // The boolean picks the heading: true gives "ASSERT" with an ABORT button, false gives "ERROR"
    // with IGNORE.
    modal(BUTTON_NEGATIVE, assertion, true, "tag", "failed");
    assertEquals("ASSERT ABORT", title() + " " + dialog().getButton(BUTTON_NEGATIVE).getText());
    modal(BUTTON_NEGATIVE, assertion, false, "tag", "failed");
    assertEquals("ERROR IGNORE", title() + " " + dialog().getButton(BUTTON_NEGATIVE).getText());
  }

  @Test
  public void glSurfaceMeasuresAsLandscape() throws Exception {
    GlSurfaceView view = Start.launch(true, true).glSurfaceView;
    // Portrait specs of 360x640 still measure as 640x360, because the view puts the longer side
    // across.
    view.measure(makeMeasureSpec(360, EXACTLY), makeMeasureSpec(640, EXACTLY));
    assertEquals("640x360", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    view.measure(makeMeasureSpec(640, EXACTLY), makeMeasureSpec(360, EXACTLY));
    assertEquals("640x360", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
  }
}
