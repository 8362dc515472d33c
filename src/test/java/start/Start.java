/*
 * Runs the app inside Robolectric, either as a test or from main, which turns command-line options
 * into start.* system properties and runs this class through JUnit. launch sets up the device
 * state, creates the activity and runs the services that create started. It then takes the
 * activity to resumed with window focus and drains the main looper. The start test reads the
 * properties, launches, and reports the dialog or permission request, the view tree, the engine
 * calls with repeats folded, and a screenshot.
 */
package start;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrevel.igl.Activity;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as a device would (the manifest's application, then the launcher
 * activity through create, start, resume and window focus), prints what the screen shows and the
 * engine calls recorded, and writes a PNG screenshot. Options: storage=granted|denied,
 * obb=present|missing, png=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  public static void main(String[] args) {
    // Words may arrive as separate or space-joined arguments. Each loses a leading -- and only
    // key=value words are kept, so --png=out.png becomes start.png=out.png. With no arguments, the
    // one empty word has no = and is skipped.
    for (String arg : String.join(" ", args).trim().split("\\s+")) {
      String[] option = arg.replaceFirst("^--", "").split("=", 2);
      if (option.length == 2) {
        System.setProperty("start." + option[0], option[1]);
      }
    }
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    // Uses the legacy-graphics subclass only on Linux aarch64.
    boolean nativeGraphics = !(System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").equals("aarch64"));
    Result result = JUnitCore.runClasses(nativeGraphics ? Start.class : WithoutNativeGraphics.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    // Prints the failure traces, and exits with 0 only when every test passed.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Robolectric has no native graphics library for Linux on Arm: there the screenshot stays blank. */
  @GraphicsMode(GraphicsMode.Mode.LEGACY)
  public static class WithoutNativeGraphics extends Start {
  }

  /** Launches the app on a device with the given state and returns the running activity. */
  public static Activity launch(boolean storageGranted, boolean expansionFilePresent) throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    if (storageGranted) {
      shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    // The path is Android/obb/<package>/main.<versionCode>.<package>.obb under external storage;
    // when requested, an empty file is created there.
    File expansionFile = new File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/"
        + application.getPackageName() + "/main." + application.getPackageManager()
        .getPackageInfo(application.getPackageName(), 0).versionCode + "." + application.getPackageName() + ".obb");
    if (expansionFilePresent) {
      expansionFile.getParentFile().mkdirs();
      expansionFile.createNewFile();
    }
    Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, intent);
    controller.create();
    // Runs services started during create before start, so a binding made later in the lifecycle
    // finds their binders.
    runStartedServices(application);
    controller.start().resume().visible().windowFocusChanged(true);
    // Runs the work the lifecycle posted to the main looper before the activity is returned.
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /**
   * Does what the device does for a started service, which Robolectric only records: creates and
   * starts it, and binds it for the clients that connect to it later. Returns the services run.
   */
  public static List<Service> runStartedServices(Application application) throws Exception {
    List<Service> services = new ArrayList<>();
    Intent started;
    // Polls until the queue is empty, so a service that starts another while it runs is run too.
    while ((started = shadowOf(application).getNextStartedService()) != null) {
      Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
      Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
      // Registers the binder from onBind, so later bindService calls for this component connect to
      // it.
      shadowOf(application).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
      services.add(service);
    }
    return services;
  }

  @Test
  public void start() throws Exception {
    Activity activity = launch("granted".equals(System.getProperty("start.storage")),
        "present".equals(System.getProperty("start.obb")));
    View screen = activity.getWindow().getDecorView();
    System.out.println("== Screen");
    // When a dialog is showing, it is printed with its visible buttons and screenshotted instead
    // of the activity; otherwise any pending permission request is printed.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    String[] requested = shadowOf(activity).getLastRequestedPermission() == null ? null
        : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog: " + shadowOf(dialog).getTitle());
      System.out.println("  " + shadowOf(dialog).getMessage());
      for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
        Button button = dialog.getButton(which);
        if (button != null && button.getVisibility() == View.VISIBLE) {
          System.out.println("  [" + button.getText() + "]");
        }
      }
      screen = dialog.getWindow().getDecorView();
    } else if (requested != null) {
      System.out.println("system permission request: " + String.join(", ", requested));
    }
    print(activity.findViewById(android.R.id.content), "");
    System.out.println("== Engine calls");
    List<Engine.Call> calls = Engine.calls();
    // repeats counts the current run and is reset after each print: for A, A, B the loop prints A
    // x2, then B.
    for (int i = 0, repeats = 1; i < calls.size(); i++, repeats++) {
      // The refresh loop polls the engine every frame: repeats of one call are printed once.
      if (i + 1 == calls.size() || !calls.get(i + 1).toString().equals(calls.get(i).toString())) {
        System.out.println(calls.get(i) + (repeats > 1 ? " x" + repeats : ""));
        repeats = 0;
      }
    }
    File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
    png.getParentFile().mkdirs();
    // Sizes are raised to at least 1 because Bitmap.createBitmap rejects zero dimensions, as for a
    // view not yet laid out.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== Screenshot: " + png);
  }

  private static void print(View view, String indent) {
    String id = "";
    try {
      // Only positive ids are looked up by name; an id with no resource entry prints as its
      // number, and no id prints nothing.
      id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    } catch (android.content.res.Resources.NotFoundException e) {
      id = " #" + view.getId();
    }
    String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
    String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
    System.out.println(indent + view.getClass().getName() + id + text + " " + view.getWidth() + "x" + view.getHeight() + shown);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
