/*
 * Robolectric tests for the static Helper and Application calls that the engine makes after
 * launch: device and memory facts, paths, locale and time formats, stored identifiers and
 * preferences, clipboard, outgoing intents, text and image helpers, TLS sockets and launcher
 * shortcuts. Each test first launches the activity with Start.launch, because Helper reads the
 * context and activity set up there. Where Robolectric lacks a value, the test seeds it through
 * shadows before the launch, or installs the ProcessMemory shadow. Static values that outlive a
 * test, such as the default time zone and Application's platformFeatures, are restored at the end.
 */
package com.evrevel.igl;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import engine.Engine;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

import start.Start;

import static com.evrevel.igl.GameScreenTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The helper calls the engine makes, each group called as the engine calls it after the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class HelperJobsTest {
  /**
   * The Robolectric application, used to reach system services and shadows for seeding values.
   */
  final android.app.Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Engine.reset();
  }

  /** Waits for the UDID and ADID threads that Helper.init() starts. */
  static void joinInit() throws InterruptedException {
    // Scans every live thread, because Helper keeps no reference to the threads it starts; joining
    // them makes sure the identifiers they set are in place before they are read.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("Helper.init()")) {
        thread.join();
      }
    }
  }

  /** Robolectric's ActivityManager has no per-process memory: this one reports 300 kB dirty for this process. */
  @Implements(ActivityManager.class)
  public static class ProcessMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      Debug.MemoryInfo info = new Debug.MemoryInfo();
      // Only the first pid is checked: the current process gets 300 and any other 0, which is what
      // getUsedMemory must return below.
      info.nativePrivateDirty = pids[0] == Process.myPid() ? 300 : 0;
      return new Debug.MemoryInfo[] {info};
    }
  }

  @Test
  @Config(shadows = ProcessMemory.class)
  public void deviceAndAppFacts() throws Exception {
    ShadowBuild.setModel("Pixel 8 Pro");
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.lowMemory = true;
    memory.availMem = 1 << 20;
    memory.totalMem = 1 << 30;
    // Seeded before the launch so that Helper reads these low-memory figures and the carrier name.
    shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier One");
    Start.launch(true, true);
    assertEquals("Pixel 8 Pro|Pixel8Pro|Carrier One|35", Helper.getDeviceModel() + "|" + Helper.getDeviceModelNoSpaces()
        + "|" + Helper.getDeviceCarrier() + "|" + Helper.getAPILevel());
    assertEquals("com.cydero.headshot|Headshot|500105358|38.4.1", Helper.getPackageName() + "|" + Helper.getAppName()
        + "|" + Helper.getVersionCode() + "|" + Helper.getAppVersion());
    String external = Environment.getExternalStorageDirectory().getAbsolutePath();
    // The expansion path is built from the external storage root, the package name and the version
    // code.
    assertEquals(external + "/Android/obb/com.cydero.headshot/main.500105358.com.cydero.headshot.obb", Helper.getAPKExpansionPath());
    assertEquals(external + "/", Helper.getExternalFilesPath());
    assertEquals(app.getExternalFilesDir(null) + "/", Application.getExternalFilesPath());
    assertEquals(app.getApplicationInfo().sourceDir, Application.getAPKPath());
    assertEquals(Helper.getAPKPath(), Application.getAPKPath());
    assertEquals(app.getFilesDir() + "/", Helper.getDocumentsPath());
    assertEquals(Helper.getDocumentsPath(), Application.getDocumentsPath());
    assertEquals(app.getCacheDir() + "/", Application.getCachePath());
    assertEquals(Helper.getCachePath(), Application.getCachePath());
    assertTrue(Helper.getFilesPath().endsWith("/app_files/") && Helper.getFilesPath().equals(Application.getFilesPath()));
    assertTrue(Helper.getLibraryPath().endsWith("/app_lib/") && Helper.getLibraryPath().equals(Application.getLibraryPath()));
    assertEquals("/data", Helper.getDataDirectory());
    assertTrue(Helper.isLowMemory());
    assertEquals(1 << 20, Helper.getAvailableMemory());
    assertEquals(1 << 30, Helper.getTotalMemory());
    assertEquals(300, Helper.getUsedMemory());
    assertTrue(Helper.isAppInstalled("com.cydero.headshot"));
    assertFalse(Helper.isAppInstalled("com.example.absent"));
    assertEquals(Helper.INTERNET_MOBILE, Helper.getIsInternetConnection());
    // Robolectric reports a mobile network by default; with no active network the connection state
    // becomes INTERNET_NO_CONNECTION.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertEquals(Helper.INTERNET_NO_CONNECTION, Helper.getIsInternetConnection());
  }

  @Test
  @Config(qualifiers = "de-rDE-w640dp-h360dp-land-mdpi")
  public void localeAndTime() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    try {
      // A zone with a half-hour offset (+5:30, 19800 s) and no daylight saving, so both the offset
      // and the formatting of minutes are tested.
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
      Start.launch(true, true);
      assertEquals("de de_DE [de_DE] DE , .", Helper.getCurrentLanguage() + " " + Helper.getLocale() + " "
          + java.util.Arrays.toString(Helper.getLocaleList()) + " " + Helper.getCountryCode() + " "
          + Helper.getDecimalSeparator() + " " + Helper.getGroupingSeparator());
      // Worked example: 365 days, 15 h and 7 min after the epoch is 1 January 1971 at 15:07 UTC,
      // which is 20:37 in Kolkata, written in German as "1. Januar 1971 20:37".
      assertEquals("1. Januar 1971 20:37", Helper.getDate(365 * 86400000L + 15 * 3600000L + 7 * 60000, Helper.DATE_FORMAT_LONG_AND_TIME));
      String[] times = Helper.getTimeList();
      assertEquals(24, times.length);
      // One entry per hour; in this zone each entry ends in :30.
      assertEquals("00:30 01:30 23:30", times[0] + " " + times[1] + " " + times[23]);
      assertEquals("IST|India Standard Time|Asia/Kolkata (IST) offset 19800|19800|0", Helper.getShortTimeZone() + "|"
          + Helper.getLongTimeZone() + "|" + Helper.getTimeZoneDetails() + "|" + Helper.getTimeZoneOffset() + "|"
          + Helper.getDaylightSavingsOffset());
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void identityAndStorage() throws Exception {
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    // An ad id stored beforehand under ADID_PREF_KEY in the "UUIDs" preferences is returned as it
    // is.
    app.getSharedPreferences("UUIDs", 0).edit().putString(Helper.ADID_PREF_KEY, "stored-ad-id").commit();
    Start.launch(true, true);
    joinInit();
    String uuid = Helper.getUUID();
    // 36 characters is the length of a UUID in its standard hyphenated text form.
    assertEquals(36, uuid.length());
    assertEquals("0123456789abcdef", Helper.getUDID());
    assertEquals("stored-ad-id", Helper.getADID());
    // The second launch keeps the UUID and the first UDID even though ANDROID_ID has changed, so
    // both are kept from the first run rather than read again.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
    Start.launch(true, true);
    joinInit();
    assertEquals(uuid, Helper.getUUID());
    assertEquals("0123456789abcdef", Helper.getUDID());
    Helper.setSharedPreference("game", "volume", "7");
    assertEquals("7", Helper.getSharedPreference("game", "volume"));
    // A missing key gives null, not an empty string.
    assertNull(Helper.getSharedPreference("game", "music"));
  }

  @Test
  public void clipboard() throws Exception {
    Start.launch(true, true);
    // Setting the clipboard from another thread only posts the change, so nothing is set until the
    // main looper idles.
    Thread engine = new Thread(() -> Helper.clipboardSetText("copied"));
    engine.start();
    engine.join();
    assertFalse(Helper.clipboardHasText());
    idle();
    assertTrue(Helper.clipboardHasText());
    assertEquals("copied", Helper.clipboardGetText());
    // A clip holding a raw URI is read back as the URI's text.
    app.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("", Uri.parse("https://example.com/a")));
    assertEquals("https://example.com/a", Helper.clipboardGetText());
  }

  @Test
  public void intents() throws Exception {
    Activity activity = Start.launch(true, true);
    assertTrue(Helper.sendEmail(new String[] {"help@example.com"}, "Subject", "<b>Hi</b> there", false));
    Intent mail = shadowOf(activity).getNextStartedActivity();
    // With html false the markup is stripped and sent as plain text ("<b>Hi</b> there" becomes "Hi
    // there") to a mailto: VIEW intent, with no EXTRA_HTML_TEXT.
    assertEquals(Intent.ACTION_VIEW + " mailto: Subject Hi there", mail.getAction() + " " + mail.getDataString() + " "
        + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
    assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertFalse(mail.hasExtra(Intent.EXTRA_HTML_TEXT));
    Helper.sendEmail(new String[] {"help@example.com"}, "Subject", "<b>Hi</b>", true);
    // With html true the markup is kept and sent as EXTRA_HTML_TEXT.
    assertEquals("<b>Hi</b>", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_HTML_TEXT));
    Helper.startActionView("https://example.com/news");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " https://example.com/news", view.getAction() + " " + view.getDataString());
    Helper.openSettings();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.cydero.headshot", settings.getAction() + " " + settings.getDataString());
    Helper.moveTaskToBackground();
    idle();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    Helper.terminateProcess();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    // From here on, starting an activity that nothing resolves fails, so sendEmail returns false
    // and startActionView starts nothing.
    shadowOf(app).checkActivities(true);
    assertFalse(Helper.sendEmail(new String[] {"help@example.com"}, "Subject", "Hi", false));
    Helper.startActionView("nothing-opens-this:x");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void textImagesAndPatterns() throws Exception {
    Start.launch(true, true);
    android.text.Spanned html = Helper.fromHtml("<b>Bold</b> &amp; plain");
    assertEquals("Bold & plain", html.toString());
    assertEquals(android.graphics.Typeface.BOLD, html.getSpans(0, 4, android.text.style.StyleSpan.class)[0].getStyle());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(4);
    drawable.setIntrinsicHeight(5);
    android.graphics.Bitmap bitmap = Helper.ConvertDrawableToBitmap(drawable);
    assertEquals("4x5", bitmap.getWidth() + "x" + bitmap.getHeight());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
    // Robolectric's decoder then rejects data that is not a valid image, so the null case below is
    // a real decoding failure.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    bitmap = Helper.decompressImage(png.toByteArray());
    assertEquals("3x2", bitmap.getWidth() + "x" + bitmap.getHeight());
    assertNull(Helper.decompressImage("not an image".getBytes()));
    java.util.regex.Pattern pattern = Helper.regexCompile("s[a-z]*d");
    // The pattern is matched ignoring case ("SHIELD" matches s[a-z]*d) and is found inside the
    // string, not across the whole of it.
    assertTrue(Helper.regexMatches(pattern, "the SHIELD is up"));
    assertEquals("the * is up", Helper.regexReplace(pattern, "the Sword is up", "*"));
  }

  @Test
  public void tlsConnections() throws Exception {
    KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
    keys.initialize(256);
    KeyPair pair = keys.generateKeyPair();
    X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
    X500Principal name = new X500Principal("CN=test server");
    generator.setSerialNumber(BigInteger.ONE);
    generator.setIssuerDN(name);
    generator.setSubjectDN(name);
    generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
    generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    generator.setPublicKey(pair.getPublic());
    generator.setSignatureAlgorithm("SHA256withECDSA");
    generator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
    X509Certificate certificate = generator.generate(pair.getPrivate());
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    // The key entry and the KeyManagerFactory both use the same empty password.
    store.setKeyEntry("server", pair.getPrivate(), new char[0], new X509Certificate[] {certificate});
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(store, new char[0]);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    SSLServerSocket server = null;
    // The port is passed as a short: bind below 32768 (the kernel's free ports lie above).
    for (int port = 20000; server == null; port++) {
      try {
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
      } catch (java.io.IOException taken) {
      }
    }
    SSLServerSocket listening = server;
    Thread serving = new Thread(() -> {
      // Accepts the three clients below in turn: plain, secure and wrong host name; each secure
      // one gets a single byte, 42, after the handshake.
      for (int i = 0; i < 3; i++) {
        try (Socket client = listening.accept()) {
          ((SSLSocket) client).startHandshake();
          client.getOutputStream().write(42);
        } catch (Exception e) {
          // the plain client and the one with the wrong host name hang up
        }
      }
    });
    // A daemon thread, so a server still blocked in accept cannot keep the test JVM alive.
    serving.setDaemon(true);
    serving.start();
    short port = (short) server.getLocalPort();
    // Trust is built from the DER bytes of the certificate; bytes that do not parse give null
    // instead of an exception.
    TrustManager[] trust = Helper.getTrustManagers(new ByteBuffer[] {ByteBuffer.wrap(certificate.getEncoded())});
    assertNull(Helper.getTrustManagers(new ByteBuffer[] {ByteBuffer.wrap(new byte[] {1, 2, 3})}));

    // The plain connection does no TLS; a last argument of 0 leaves the read timeout at 0, while 2
    // gives 2000 ms below.
    Socket plain = Helper.connectSocket(new Socket(), "127.0.0.1", port, false, null, 5, 0);
    assertTrue(plain.isConnected() && !(plain instanceof SSLSocket) && plain.getSoTimeout() == 0);
    plain.close();
    Socket secure = Helper.connectSocket(new Socket(), "127.0.0.1", port, true, trust, 5, 2);
    assertEquals(42, secure.getInputStream().read());
    assertEquals(2000, secure.getSoTimeout());
    secure.close();
    try {
      Helper.connectSocket(new Socket(), "localhost", port, true, trust, 5, 2);
      fail("host name not checked");
    } catch (SSLHandshakeException expected) {
      // The handshake fails on the host name check, with a message starting "Incorrect hostname".
      assertTrue(expected.getMessage().startsWith("Incorrect hostname"));
    }
    // The bounded join waits for the server to finish its three clients without hanging the test.
    serving.join(10000);
    server.close();
  }

  @Test
  public void launcherShortcuts() throws Exception {
    Start.launch(true, true);
    // The features are static and only accumulate: start from what the client sets.
    ReflectionHelpers.setStaticField(Application.class, "platformFeatures", Application.Feature.Immersive);
    Shortcut[] shortcuts = {new Shortcut(1, "Shop", "Open the shop", "Shop", "headshot://shop"),
        new Shortcut(2, "Play", "", "Play", "headshot://play")};
    ShortcutManager manager = app.getSystemService(ShortcutManager.class);
    // With only Immersive enabled, setDynamicShortcuts publishes nothing.
    Shortcut.setDynamicShortcuts(shortcuts);
    assertTrue(manager.getDynamicShortcuts().isEmpty());
    ((Application) app).setPlatformFeatures(Application.Feature.Shortcuts);
    assertTrue(Application.isFeatureEnabled(Application.Feature.Immersive) && Application.isFeatureEnabled(Application.Feature.Shortcuts));
    Shortcut.setDynamicShortcuts(shortcuts);
    List<ShortcutInfo> published = manager.getDynamicShortcuts();
    assertEquals(2, published.size());
    for (ShortcutInfo info : published) {
      boolean shop = info.getId().equals("Shop");
      // The text after the label becomes the rank, an empty long label is not set (null), and each
      // shortcut opens its URI with an ACTION_VIEW intent.
      assertEquals(shop ? "Shop 1 Open the shop headshot://shop" : "Play 2 null headshot://play", info.getShortLabel() + " "
          + info.getRank() + " " + info.getLongLabel() + " " + info.getIntent().getDataString());
      assertEquals(Intent.ACTION_VIEW, info.getIntent().getAction());
    }
    // Puts the static features back, because they would otherwise carry into the next test.
    ReflectionHelpers.setStaticField(Application.class, "platformFeatures", Application.Feature.Immersive);
  }
}
