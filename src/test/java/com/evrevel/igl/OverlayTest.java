/*
 * Robolectric tests for the views laid over the game surface: the splash and full-screen video
 * players, on-screen text input, the in-app browser, the extraction progress screen, music under
 * audio focus, and the video sizing arithmetic. Each test launches the app through Start.launch or
 * GameScreenTest.running. It drives the app through static entry points and view events, then
 * checks the views and the calls Engine recorded. Time moves only when the main looper is idled,
 * so the idle and idleFor calls decide when playback, fades and posted work happen. setUp clears
 * the recorded engine calls and the browser's static instance and state, because both outlive a
 * single test.
 */
package com.evrevel.igl;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import start.Start;

import static android.view.inputmethod.EditorInfo.*;
import static com.evrevel.igl.GameScreenTest.SYSTEM;
import static com.evrevel.igl.GameScreenTest.calls;
import static com.evrevel.igl.GameScreenTest.idle;
import static com.evrevel.igl.GameScreenTest.onGameThread;
import static com.evrevel.igl.GameScreenTest.surface;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class OverlayTest {
  /**
   * playable() registers media info under this URI, and the splash tests expect the splash to play
   * from it.
   */
  static final String SPLASH = "android.resource://com.cydero.headshot/" + com.evrevel.client.R.raw.splash;

  @Before
  public void setUp() {
    Engine.reset();
    Browser.instance = null;
    Browser.setState(0);
  }

  /** Makes raw/splash a playable 1 s video. */
  static void playable() {
    // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay; without registered
    // info the shadow player has no media for this source.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SPLASH), new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  static void idleFor(int millis) {
    // Advances the paused main looper's clock by the given time, running every task that falls due
    // within it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static void pauseAndResume(Activity a) {
    // A pause followed by a resume is what brings the splash back in the tests below; idle() then
    // runs the work the resume posts.
    SYSTEM.callActivityOnPause(a);
    SYSTEM.callActivityOnResume(a);
    idle();
  }

  static MotionEvent down() {
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
  }

  @Test
  public void splashPlaysHidesOnReadyAndShowsAgainOnResume() throws Exception {
    playable();
    Activity a = Start.launch(true, true);
    surface(a.splashView, true);
    assertTrue(a.splashView.mediaPlayer.isPlaying());
    // Ready alone does not hide the splash: it stays while the 1 s video is still playing.
    GlSurfaceView.ready();
    idle();
    assertTrue(a.splashView.isVisible());
    idleFor(1300); // playback ends, then the fade
    assertFalse(a.splashView.isVisible());
    // On resume the splash returns, and a second ready hides it within 300 ms.
    pauseAndResume(a);
    assertTrue(a.splashView.isVisible());
    GlSurfaceView.ready();
    idleFor(300);
    assertFalse(a.splashView.isVisible());
  }

  @Test
  public void splashTappedAwayAndResumeBlockedByOtherScreens() throws Exception {
    playable();
    Activity a = Start.launch(true, true);
    surface(a.splashView, true);
    // A tap alone does not hide the splash; it goes only once the game is ready as well.
    a.splashView.dispatchTouchEvent(down());
    idleFor(300);
    assertTrue(a.splashView.isVisible());
    GlSurfaceView.ready();
    idleFor(300);
    assertFalse(a.splashView.isVisible());
    // The flag suppresses the splash for one resume, and that resume clears it, as the next
    // assertion shows.
    a.m_blockSplashScreen = true;
    pauseAndResume(a);
    assertFalse(a.splashView.isVisible());
    assertFalse(a.m_blockSplashScreen);
    // A video on screen also keeps the splash away on resume, until it is interrupted.
    Video.ShowFromResRaw("splash", false);
    pauseAndResume(a);
    assertFalse(a.splashView.isVisible());
    Video.Interrupt();
    pauseAndResume(a);
    assertTrue(a.splashView.isVisible());
  }

  @Test
  public void videoShowsSizedAndCompletesAtTheEnd() throws Exception {
    // Every new player reports a 360x640 portrait video, so the overlay has to fit it into the
    // 640x360 landscape screen.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> {
      ReflectionHelpers.setField(shadow, "videoWidth", 360);
      ReflectionHelpers.setField(shadow, "videoHeight", 640);
    });
    playable();
    Activity a = Start.launch(true, true);
    Video.ShowFromResRaw("splash", false);
    assertTrue(a.videoView.isVisible());
    View surface = a.videoView.layout.getChildAt(1);
    // The video is fitted inside the screen: height 360, width 360 × 360 / 640 = 202.5, truncated
    // to 202.
    assertEquals("202x360", surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
    // The video was shown as not skippable, so this tap must not end it; completion comes only
    // when the 1000 ms clip ends, between 900 and 1300 ms.
    a.videoView.layout.dispatchTouchEvent(down());
    idleFor(900);
    assertNull(Engine.last("Video.onVideoComplete"));
    idleFor(400);
    assertEquals(1, Engine.calls("Video.onVideoComplete").size());
    assertFalse(a.videoView.isVisible());
  }

  @Test
  public void videoEndsOnTapWhenSkippableOnInterruptAndAtOnceWhenUnknown() throws Exception {
    String path = "/sdcard/intro.mp4";
    // Registers a 5 s clip for the file URI, so this path is playable only through this media
    // info.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path))),
        new ShadowMediaPlayer.MediaInfo(5000, 0));
    Activity a = GameScreenTest.running();
    // Shown as skippable; the back press and the tap together must report exactly one completion.
    Video.ShowFromFilePath(path, true);
    Engine.reset();
    a.onBackPressed();
    a.videoView.layout.dispatchTouchEvent(down());
    assertEquals("[Video.onVideoComplete()]", Engine.calls().toString());
    // A non-skippable video still ends on Interrupt, and a resource name that does not exist ends
    // at once; both report completion, which makes three in all.
    Video.ShowFromFilePath(path, false);
    Video.Interrupt();
    assertFalse(a.videoView.isVisible());
    Video.ShowFromResRaw("no_such_video", true);
    assertFalse(a.videoView.isVisible());
    assertEquals(3, Engine.calls("Video.onVideoComplete").size());
  }

  /** As on a device, the edit text is active for the input method while it has focus and the keyboard shows. */
  @Implements(InputMethodManager.class)
  public static class ActiveInputMethod extends ShadowInputMethodManager {
    @Implementation
    protected boolean isActive(View view) {
      // Ties activity to focus and the shadow's soft-input flag, so hiding the keyboard or losing
      // focus makes the view inactive.
      return view.isFocused() && isSoftInputVisible();
    }
  }

  @Test
  @Config(shadows = ActiveInputMethod.class)
  public void textInputReachesTheEngine() throws Exception {
    Activity a = Start.launch(true, true);
    GlSurfaceView.setContentScale(1f);
    // Keyboard type 7 with return key 1 gives an email field with the Go action, per the table in
    // showTextViewMapsKeyboardReturnKeyAndCapitalization; the pattern admits only lower-case
    // letters.
    TextView.ShowTextView(7, 1, 1, false, "[a-z]*", 100);
    idle();
    TextView.iglEditText edit = TextView.s_textView.m_keyboardText;
    assertEquals(View.VISIBLE, edit.getVisibility());
    assertEquals(IME_ACTION_GO | IME_FLAG_NO_FULLSCREEN, edit.getImeOptions());
    assertTrue(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    TextView.setText("ab");
    idle();
    edit.append("c");
    // The digit fails the [a-z]* pattern and is dropped, leaving abc.
    edit.append("1");
    assertEquals("abc", edit.getText().toString());
    edit.onEditorAction(IME_ACTION_GO);
    // Two hides in a row, the later pause and the final HideTextView must together report
    // keyboardClosed only twice, as the expected call list at the end shows.
    TextView.s_textView.HideKeyboard();
    TextView.s_textView.HideKeyboard();
    TextView.ShowTextView(0, 0, 0, true, ".*", 100);
    idle();
    // Pausing while the text view is shown must take the keyboard layout down.
    SYSTEM.callActivityOnPause(a);
    idle();
    assertEquals(View.GONE, TextView.s_textView.m_keyboardLayout.getVisibility());
    TextView.ShowTextView(0, 0, 0, true, ".*", 100);
    idle();
    TextView.HideTextView();
    idle();
    assertEquals(View.INVISIBLE, edit.getVisibility());
    // The text set through setText is never reported; both updateText reports carry abc, the text
    // after the digit was dropped.
    assertEquals("TextView.updateText(abc), TextView.updateText(abc), TextView.keyboardEnterKey(), "
        + "TextView.keyboardClosed(), TextView.keyboardClosed()", calls("TextView"));
  }

  /** Keeps what the app asks of WebView's remote debugging. */
  @Implements(WebView.class)
  public static class DebuggingWebView extends ShadowWebView {
    /**
     * Stays null until the app calls the setter, so a test can tell a call with false from no call
     * at all.
     */
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      debugging = enabled;
    }
  }

  @Test
  @Config(shadows = DebuggingWebView.class)
  public void browserShowsThePageAndClosesOnTheButton() throws Exception {
    DebuggingWebView.debugging = null;
    Activity a = Start.launch(true, true);
    // The first show succeeds; a second show while this one is open returns false, as checked
    // below.
    assertTrue(Browser.showBrowser("https://x.test/news", 0, 0, 640, 360, "web_close"));
    idle();
    WebView web = a.findViewById(com.evrevel.client.R.id.browserWebview);
    View layout = (View) web.getParent();
    assertEquals("https://x.test/news", shadowOf(web).getLastLoadedUrl());
    assertEquals(false, DebuggingWebView.debugging); // a release build
    // The page's layout stays invisible until the page has finished loading.
    assertEquals(View.INVISIBLE, layout.getVisibility());
    assertFalse(Browser.showBrowser("https://x.test/other", 0, 0, 640, 360, ""));
    shadowOf(web).getWebViewClient().onPageFinished(web, "https://x.test/news");
    assertEquals(View.VISIBLE, layout.getVisibility());
    a.findViewById(com.evrevel.client.R.id.webCloseButton).performClick();
    assertEquals(1, Engine.calls("Browser.onHideBrowser").size());
  }

  @Test
  public void browserErrorsBackAndTeardown() throws Exception {
    Activity a = GameScreenTest.running();
    Browser.showBrowser("https://x.test/a", 0, 0, 640, 360, "");
    idle();
    WebView web = a.findViewById(com.evrevel.client.R.id.browserWebview);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // An error before the page has finished hides the browser and then reports the error, in that
    // order.
    client.onReceivedError(web, -2, "offline", "https://x.test/a");
    assertEquals("Browser.onHideBrowser(), Browser.onError()", calls("Browser"));
    client.onPageFinished(web, "https://x.test/a");
    Engine.reset();
    // Once a page has finished, the same error reports nothing: after the reset the only Browser
    // call is the hide from the second back press.
    client.onReceivedError(web, -2, "offline", "https://x.test/a");
    shadowOf(web).pushEntryToHistory("https://x.test/a");
    shadowOf(web).pushEntryToHistory("https://x.test/b");
    // With history to go back to, back navigates in the page; with none left, the next back closes
    // the browser.
    a.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    a.onBackPressed();
    assertEquals("Browser.onHideBrowser()", calls("Browser"));
    // After back has closed it, hideBrowser returns true with state 2, and the next back goes to
    // GlSurfaceView.back instead.
    assertTrue(Browser.hideBrowser());
    assertEquals(2, Browser.getState());
    a.onBackPressed();
    assertEquals("GlSurfaceView.back()", calls("GlSurfaceView.back"));
    // A teardown requested from the game thread first marks state -1; idling the main looper then
    // detaches the layout, clears the cache and sets state 0.
    onGameThread(Browser::destroyFromGameThread);
    assertEquals(-1, Browser.getState());
    idle();
    assertEquals(0, Browser.getState());
    assertNull(web.getParent().getParent());
    assertEquals("Browser.clearCache()", calls("Browser.c"));
    // Both calls run on the game thread before the main looper is idled, so the pending teardown
    // and the new show are handled in the same idle.
    onGameThread(() -> { Browser.destroyFromGameThread(); Browser.showBrowser("https://x.test/c", 0, 0, 1, 1, ""); });
    idle();
    assertEquals(4, Browser.getState()); // a show right after the teardown request keeps the browser
    onGameThread(Browser::destroyFromGameThread);
    // A main-thread destroy after the game-thread request finishes the teardown and also drops the
    // static instance.
    Browser.destroyFromMainThread();
    idle();
    assertEquals(0, Browser.getState());
    assertNull(Browser.instance);
  }

  @Test
  public void progressShowsLaggingAndExtraction() throws Exception {
    // Preset engine answers: 50 of 200 bytes extracted, and resume returning false; later answers
    // switch both.
    Engine.answer("GlSurfaceView.isExtracted", false);
    Engine.answer("GlSurfaceView.currentExtractedBytes", 50);
    Engine.answer("GlSurfaceView.totalExtractedBytes", 200);
    Engine.answer("GlSurfaceView.resume", false);
    Activity a = Start.launch(true, true);
    surface(a.glSurfaceView, true);
    Extracting extracting = a.extractingView;
    assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
    // The loading view appears only after the engine reports lagging and 50 ms pass.
    Engine.answer("Loading.isLagging", true);
    idleFor(50);
    assertEquals(View.VISIBLE, a.loadingView.getVisibility());
    // 50 of 200 bytes is shown as 25%.
    assertEquals("25%", extracting.progressAsPercentage.getText().toString());
    assertEquals(50, extracting.progressBar.getProgress());
    Engine.answer("GlSurfaceView.isExtracted", true);
    Engine.answer("GlSurfaceView.resume", true);
    // With extraction done and resume now true, the extracting view is removed and its field
    // cleared within 4 s, after a second resume call.
    GlSurfaceView.onExtracting(200, 200, true);
    idleFor(4000);
    assertNull(extracting.getParent());
    assertNull(a.extractingView);
    assertEquals(2, Engine.calls("GlSurfaceView.resume").size());
  }

  @Test
  public void musicFollowsAudioFocus() throws Exception {
    Activity a = Start.launch(true, true);
    assertTrue(AudioHelper.canWePlayMusic());
    AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
    // Uses the listener the app registered with its last audio focus request.
    AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
    // A transient focus loss suspends music, and regaining focus resumes it.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(AudioHelper.canWePlayMusic());
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(AudioHelper.canWePlayMusic());
    assertEquals("AudioHelper.suspendMusicPlayback(), AudioHelper.resumeMusicPlayback()", calls("AudioHelper"));
  }

  /**
   * Sets the static screen size, gives a fresh player the video size, and returns the size the app
   * picks as WxH.
   */
  static String videoSize(int screenWidth, int screenHeight, int videoWidth, int videoHeight, boolean cropped) {
    Activity.screenWidth = screenWidth;
    Activity.screenHeight = screenHeight;
    MediaPlayer player = new MediaPlayer();
    ReflectionHelpers.setField(shadowOf(player), "videoWidth", videoWidth);
    ReflectionHelpers.setField(shadowOf(player), "videoHeight", videoHeight);
    Point size = Activity.getCorrectedVideoSize(player, cropped);
    return size.x + "x" + size.y;
  }

  @Test
  public void correctedVideoSize() {
    // Cropped fills the screen and keeps the aspect: 1920x1080 on a 1080x1920 screen scales by
    // 1920 / 1080 to 3413x1920. Uncropped fits inside: width 1080, height 1080 × 1080 / 1920 =
    // 607.5, truncated to 607.
    assertEquals("3413x1920", videoSize(1080, 1920, 1920, 1080, true));
    assertEquals("1080x607", videoSize(1080, 1920, 1920, 1080, false));
    assertEquals("1080x2160", videoSize(1080, 1920, 540, 1080, true));
    assertEquals("1080x1440", videoSize(1080, 1920, 750, 1000, false));
    // 750x1000 fits by width as 1080x1440, but 500x1000 would be 2160 tall by width, past 1920, so
    // it fits by height instead: 1920 × 500 / 1000 = 960.
    assertEquals("960x1920", videoSize(1080, 1920, 500, 1000, false));
    assertEquals("1920x1080", videoSize(1920, 1080, 1920, 1080, false));
    assertEquals("607x1080", videoSize(1920, 1080, 1080, 1920, true));
  }

  @Test
  public void showTextViewMapsKeyboardReturnKeyAndCapitalization() throws Exception {
    Start.launch(true, true);
    GlSurfaceView.setContentScale(1f);
    // none is the no-suggestions flag, expected in every case where autocomplete is off.
    int text = TYPE_CLASS_TEXT, none = TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    int[][] cases = {
        // keyboard, return key, capitalize, autocomplete (1/0), input type, IME action
        {0, 0, 0, 1, text | TYPE_TEXT_FLAG_AUTO_CORRECT, IME_ACTION_DONE},
        {1, 2, 2, 0, text | none | TYPE_TEXT_FLAG_CAP_SENTENCES, IME_ACTION_SEARCH},
        {2, 3, 3, 0, TYPE_CLASS_NUMBER | none | TYPE_TEXT_FLAG_CAP_CHARACTERS, IME_ACTION_SEND},
        {3, 4, 0, 0, text | TYPE_TEXT_VARIATION_URI | none, IME_ACTION_NEXT},
        {4, 9, 0, 0, TYPE_CLASS_NUMBER | none, IME_ACTION_DONE},
        {5, 1, 0, 0, TYPE_CLASS_PHONE | none, IME_ACTION_GO},
        {6, 0, 1, 0, text | TYPE_TEXT_VARIATION_PERSON_NAME | none | TYPE_TEXT_FLAG_CAP_WORDS, IME_ACTION_DONE},
        {7, 0, 0, 0, text | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | none, IME_ACTION_DONE},
        {9, 0, 9, 0, text | none, IME_ACTION_DONE},
    };
    TextView.iglEditText edit = TextView.s_textView.m_keyboardText;
    for (int[] c : cases) {
      // The same edit view is reused for every case, and IME_FLAG_NO_FULLSCREEN is expected in all
      // of them.
      TextView.ShowTextView(c[0], c[1], c[2], c[3] == 1, ".*", 100);
      idle();
      assertEquals(c[4], edit.getInputType());
      assertEquals(c[5] | IME_FLAG_NO_FULLSCREEN, edit.getImeOptions());
    }
    // y is placed a ninth of the screen height lower, and no lower than 100 px above the bottom.
    assertEquals(140, ((RelativeLayout.LayoutParams) edit.getLayoutParams()).topMargin);
    // At y 100 the margin was 100 + 360 / 9 = 140; at y 300 it would be 340, past the limit 360 -
    // 100 = 260, so it is held at 260.
    TextView.ShowTextView(0, 0, 0, true, ".*", 300);
    idle();
    assertEquals(260, ((RelativeLayout.LayoutParams) edit.getLayoutParams()).topMargin);
  }
}
