/*
 * Hosts the native game client on Android. It loads the native libraries and holds startup until
 * the storage permission is granted. When the expansion file is missing, it first shows a download
 * screen driven by the expansion downloader library. onCreate, onStart, a permission grant and the
 * download-completed state can each lead to onCreateView, which stacks the keyboard, GL, splash,
 * video and progress views in one frame layout and starts a self-reposting refresh loop. The
 * lifecycle callbacks share the hasFocus, isActive and isPaused flags, so onAppReactivation
 * resumes the views only when the activity is both resumed and focused. Static fields and helpers
 * give other code the screen size, UI-thread execution and dialogs, and three native methods
 * receive focus changes, memory pressure and opened URLs.
 */
package com.evrevel.igl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.evrevel.client.R;

import java.io.File;

public class Activity extends FragmentActivity implements IDownloaderClient, Runnable, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Set in onCreate to the most recently created activity. disableDeviceSleep and
	 * executeOnUiThread dereference it, so they must not run before onCreate.
	 */
	public static Activity instance;
	
    public static final String TAG = "Activity";
 
	public GlSurfaceView glSurfaceView;
	public Video videoView;
	public SplashScreen splashView;
	public Loading loadingView;
	public Extracting extractingView;
	/**
	 * These views stay null until onCreateView builds them. The lifecycle callbacks test
	 * mainLayout alone as the sign that all of them exist.
	 */
	public FrameLayout mainLayout;
	/**
	 * hasFocus mirrors onWindowFocusChanged, and isActive is true from a permitted onResume until
	 * onPause. isPaused is true until onAppReactivation resumes the views. All three must line up
	 * before the views are resumed.
	 */
	boolean hasFocus;
	boolean isPaused;
	boolean isActive;
	public boolean isStarted;
	/**
	 * When true, the next view resume skips the splash view once and clears the flag.
	 */
	public boolean m_blockSplashScreen;
	private View m_EmptyView;
	
	/**
	 * Preference file mapping each permission name to true after a denial without rationale, and
	 * back to false after a grant. populateRequiredPermissionStates(true) reads it to prefill
	 * m_requiredPermissionRequested.
	 */
	private static final String DENIED_PERMISSIONS_FILE_KEY = "DENIED_PERMISSIONS_FILE";
    /**
     * Index-aligned with sRequiredPermissionDefaultNames, m_requiredPermissionStates and
     * m_requiredPermissionRequested. WRITE_EXTERNAL_STORAGE_INDEX indexes all four.
     */
    private static final String[] sRequiredPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final String[] sRequiredPermissionDefaultNames = new String[] { "Storage" };
    private static final int HOCKEYAPP_ID_LENGTH = 32;

    private static final int WRITE_EXTERNAL_STORAGE_INDEX = 0;
    /**
     * OR-ed with a permission index to form the request code, so index 0 gives 0x8000 = 32768.
     * onRequestPermissionsResult tests this bit and strips it to recover the index.
     */
    private static final int REQUIRED_PERMISSION_FLAG = 0x8000;

    private static final float SMOOTHING_FACTOR = 0.005f;

    private TextView m_textView;
    /**
     * True while the expansion download path owns startup. During that time onStart skips its
     * permission re-check, and building the game views is left to the permission result or the
     * download-completed state.
     */
    private boolean m_expDownload = false;
    /**
     * Java fills a new int array with 0, which equals PERMISSION_GRANTED, so
     * requiredPermissionsGranted reports true before any real check.
     */
    private int[] m_requiredPermissionStates = new int[sRequiredPermissions.length];
    /**
     * Per permission, true once the explanation dialog can be skipped and the system request made
     * directly.
     */
    private boolean[] m_requiredPermissionRequested = new boolean[sRequiredPermissions.length];
	/**
	 * Non-null while an explanation, rationale or denial dialog is showing.
	 * requestRequiredPermissions returns early while it is set, so at most one such dialog exists
	 * at a time.
	 */
	AlertDialog permissionRequestDialog = null;
	/**
	 * The dialog built by showDialog. Its button handlers clear it, and onPause dismisses it with
	 * a NONE result so the side waiting for an answer still gets one.
	 */
	private AlertDialog m_AlertDialog;
	private AudioHelper m_AudioHelper;
	/**
	 * Full display size from getRealMetrics, including the areas under the system bars. onCreate
	 * sets it, and getCorrectedVideoSize and onCreateView read it.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Holds densityDpi stored as a float.
	 */
	public static float screenPpi;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            com.evrevel.ext.Cydero.onNewIntent(intent);
            Uri data = intent.getData();
            if (data != null) {
                String URL = data.toString();
				if (URL != null) {
					openURL(URL);
				}
				else {
					openURL("");
				}
            }
        }
    }

	public void openSettings()
	{
		// Opens this app's page in system settings, the only place left to grant a permission the
		// user denied with never ask again. NEW_TASK launches it in its own task.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}
	
	public static int getScreenWidth() {
		return screenWidth;
	}
	
	public static int getScreenHeight() {
		return screenHeight;
	}
	
	public static float getScreenPpi() {
		return screenPpi;
	}
	
	/**
	 * Sizes the video view from the screen and video aspect ratios. Example: a portrait 1080x1920
	 * screen has ratio 0.5625, and a 1920x1080 video has ratio 1.778. Cropped, the height is kept
	 * and the width grows to 1920*1.778 = 3413, giving 3413x1920. Letterboxed, the width is kept
	 * and the height becomes 1080/1.778 = 607, giving 1080x607.
	 */
	public static Point getCorrectedVideoSize(@NonNull MediaPlayer mediaPlayer, boolean isCropped) {
		
		float videoRatio = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
		float screenRatio = (float) Activity.screenWidth / (float) Activity.screenHeight;

		int vidX = Activity.screenWidth;
		int vidY = Activity.screenHeight;
		
		if (screenRatio <= 1.0f) {
			if (videoRatio > 1.0f) {
				if (isCropped) {
					// videos docked
					vidX = (int) (vidY * videoRatio);
				}
				else {
					// letter box
					vidY = (int) (vidX / videoRatio);
				}
			}
			else {
				// Portrait video on a portrait screen. For a 0.5 ratio video, the cropped height
				// is max(1080/0.5 = 2160, 1920) = 2160, so the video is never shorter than the
				// screen.
				if (isCropped) {
					// videos docked
					vidY = Math.max((int) (vidX / videoRatio), Activity.screenHeight);
				}
				else {
					// Uncropped: a video narrower than the screen (0.5 < 0.5625) keeps the full
					// height with width 1920*0.5 = 960. A wider one, say 0.6, keeps the full width
					// with height 1080/0.6 = 1800.
					if (videoRatio >= screenRatio) {
						// letter box
						vidY = (int) (Activity.screenWidth / videoRatio);
					}
					else {
						vidX = (int) (vidY * videoRatio);
					}
				}
			}
		}
		else {
			// Landscape screen. isCropped is not consulted here. A 0.5 ratio video on 1920x1080
			// keeps the full height, giving 540x1080.
			if (videoRatio <= 1.0f) {
				vidX = (int) (vidY * videoRatio);
			}
			else {
				// Landscape video keeps the full height. Its width is the larger of height*568/320
				// and the screen width. On 1920x1080, 1080*1.775 = 1917 loses, giving 1920x1080.
				// On 1280x800, 800*1.775 = 1420 wins, giving 1420x800.
				vidX = Math.max((int) (vidY * 568.0f / 320.0f), Activity.screenWidth);
			}
		}

		return new Point(vidX, vidY);
	}
	
	public static void disableDeviceSleep(final boolean disable)
	{
		// Callable from any thread, because setKeepScreenOn touches a view and is therefore posted
		// to the UI thread. Before onCreateView and after onDestroy, glSurfaceView is null and
		// nothing happens.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (instance.glSurfaceView != null) {
					instance.glSurfaceView.setKeepScreenOn(disable);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		Helper.Log(TAG, "onCreate");

        Activity.instance = this;
		
        super.onCreate(savedInstanceState);
		
		if (com.evrevel.client.Application.instance == null) {
			com.evrevel.client.Application.instance = this.getApplication();
		}

		hideToolbarOnCreate();

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		// getRealMetrics needs API 17, which the TargetApi annotation on this method covers.
		getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);

		Activity.screenWidth = displaymetrics.widthPixels;
		Activity.screenHeight = displaymetrics.heightPixels;
		Activity.screenPpi = displaymetrics.densityDpi;
		
		m_blockSplashScreen = false;

		// init
		isPaused = true;
		m_AlertDialog = null;

		m_AudioHelper = new AudioHelper(this);
		
		Helper.init();
		
		// Loaded here, before any lifecycle callback can reach the native methods declared at the
		// end of the class; openal is loaded before client.
		System.loadLibrary("openal");
        System.loadLibrary("client");
		
        // Expansion path. All states are preset to granted and already requested, so only storage
        // is checked. If storage is denied, the request goes out and startup waits for
        // onRequestRequiredPermissionResult. Otherwise the downloader starts and its screen takes
        // the place of the game views.
        m_expDownload = shouldTryExpansionDownload();
		if (m_expDownload) {
            for (int i = 0; i < m_requiredPermissionStates.length; i++) {
                m_requiredPermissionStates[i] = PackageManager.PERMISSION_GRANTED;
                m_requiredPermissionRequested[i] = true;
            }
            m_requiredPermissionStates[WRITE_EXTERNAL_STORAGE_INDEX] = ContextCompat.checkSelfPermission(this, sRequiredPermissions[WRITE_EXTERNAL_STORAGE_INDEX]);
            if (m_requiredPermissionStates[WRITE_EXTERNAL_STORAGE_INDEX] == PackageManager.PERMISSION_DENIED) {
                requestRequiredPermissions();
            }
            else {
                m_expDownload = startExpansionDownloader();
            }
        }
        // Reached when no download is running. A fresh check reloads the stored never-ask flags,
        // and the game views are built only when all permissions are granted; otherwise onStart
        // issues the request.
        if (!m_expDownload && populateRequiredPermissionStates(true)) {
            onCreateView();
        }

        // Started here and again in each permitted onResume, and stopped in onDestroy.
        IAPManager.startIInAppBillingService();
    }
	
	@Override
    protected void onStart()
    {
		Helper.Log(TAG, "onStart");

        super.onStart();

        isStarted = true;
        // Cached states can be stale, for instance after the user comes back from the settings
        // page, so they are re-read. A grant now builds the views, and a denial issues the request
        // again.
        if (!m_expDownload && !requiredPermissionsGranted()) {
            if (!populateRequiredPermissionStates(false)) {
                requestRequiredPermissions();
            } 
			else {
				onCreateView();
			}
        }
	}
	
	@Override
    protected void onResume() 
    {
		Helper.Log(TAG, "onResume");

		// Cancels any pending swallow of the next touch-up set by the system UI listener.
		interceptTouchFinish = false;

        super.onResume();

        // While permissions are missing the activity stays inactive, so onAppReactivation cannot
        // resume views.
        if (!requiredPermissionsGranted()) {
            return;
        }

        isActive = true;
		if (mainLayout != null)
        {
			// restarts
			mainLayout.removeCallbacks(this);
			// Removing before posting keeps a single copy of the run loop scheduled, since
			// onCreateView also posts it.
			mainLayout.post(this);
		}

        // The stub is only non-null while a download is in progress; it is cleared once the
        // download completes.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(this);
		}

        IAPManager.startIInAppBillingService();

        m_AudioHelper.onResume();
		
		// Views resume only if focus has also arrived. If focus arrives later,
		// onWindowFocusChanged makes the same call.
		onAppReactivation();
    }

	@Override
    protected void onPause()
    {	
		Helper.Log(TAG, "onPause");

		// Views are paused before super.onPause, and only once onCreateView has built them.
		if (mainLayout != null) {
			splashView.onPause();
			videoView.onPause();
			glSurfaceView.onPause();
		}

        super.onPause();

        isActive = false;

		if (m_AlertDialog != null && m_AlertDialog.isShowing()) {
			m_AlertDialog.dismiss();
			m_AlertDialog = null;
			// Lets the side waiting on the dialog continue as if it had been ignored.
			Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
		}

        m_AudioHelper.onPause();

		// Marks the views as paused so the next reactivation resumes them again.
		isPaused = true;
		if (mainLayout != null) 
        {
			m_textView.onPause();
			// Stops the refresh loop that run() keeps reposting.
			mainLayout.removeCallbacks(this);
		}
    }
	
	@Override
    protected void onStop()
    {
		Helper.Log(TAG, "onStop");

		if (mainLayout != null) {
			glSurfaceView.onStop();
		}

        if (mDownloaderClientStub != null) {
            // Pairs with the connect in onResume while a download is active.
            mDownloaderClientStub.disconnect(this);
		}

        super.onStop();

        isStarted = false;
    }

	/**
	 * Set by the system UI listener when both bars become visible. mainLayout then consumes the
	 * next ACTION_UP and clears the flag, and onResume also clears it.
	 */
	private boolean interceptTouchFinish;

	@Override
    protected void onDestroy()
    {
		Helper.Log(TAG, "onDestroy");

        mCancelValidation = true;
		if (mainLayout != null) {
			videoView.onDestroy();
			glSurfaceView.onDestroy();
			// After this, disableDeviceSleep does nothing because glSurfaceView is null.
			glSurfaceView = null;
		}

        IAPManager.stopIInAppBillingService();

        super.onDestroy();
    }

	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
		Helper.Log(TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
		Helper.Log(TAG, "onWindowFocusChanged:hasFocus:" + (hasFocus ? "true" : "false"));

        super.onWindowFocusChanged(hasFocus);
	   
		this.hasFocus = hasFocus;
		if (hasFocus) {
			hideToolbarOnWindowFocus();
		}

		// Gaining focus may be the last condition needed to resume the views. Losing it reports
		// false to native code.
		onAppReactivation();
    }

	@Override
    public void onConfigurationChanged(Configuration configuration)
    {
		Helper.Log(TAG, "onConfigurationChanged");

		super.onConfigurationChanged(configuration);

		if (mainLayout != null) {
			// In any orientation other than landscape the game layout is replaced by an empty
			// view, and it is restored when landscape returns. This applies only after
			// onCreateView.
			if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				setContentView(m_EmptyView);
			}
			else {
				setContentView(mainLayout);
			}
		}
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The same result is passed to the billing manager and then to three extension classes, in
        // this order.
        IAPManager.onActivityResult(requestCode, resultCode, data);
        com.evrevel.ext.Facebook.onActivityResult(requestCode, resultCode, data);
        com.evrevel.ext.GPGS.onActivityResult(requestCode, resultCode, data);
        com.evrevel.ext.DeltaDNA.onActivityResult(requestCode, resultCode, data);
    }

	public void onBackPressed() {

		Helper.Log(TAG, "onBackPressed");

		// Only trigger back on the gl view.
		if (mainLayout != null) 
		{
			// super.onBackPressed is never called, so back never closes the activity. It is
			// ignored while the splash or video is visible and offered to the browser first; only
			// otherwise does it reach the GL view.
			if (splashView.isVisible() || videoView.isVisible()) {
				return;
			}
			
			if (Browser.instance != null && Browser.instance.onBackButton()) {
				return;
			}
			
			glSurfaceView.onBack();
		}
	}

	@Override
	public void onTrimMemory(int level) {
        // Only the three running-state levels prune memory, and other levels fall through with no
        // action. Native code is told whether this callback is on the UI thread.
        switch (level) {

			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:

				/*
				   The app is running and moderately/critically low on memory. Release unnecessary
				   resources.
                */

				pruneMemory(Helper.isUiThread());
        }
	}

	void hideToolbarOnCreate() {

        // Applies only when the immersive feature is on and the API is 19 or higher. The bars are
        // hidden and made translucent, from API 21 also transparent, and a listener re-hides them
        // when they reappear.
        if (!com.evrevel.client.Application.isFeatureEnabled(Application.Feature.Immersive)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersive();

            Window window = getWindow();

            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setAttributes(params);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }

			window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@TargetApi(Build.VERSION_CODES.KITKAT)
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Both hide flags being clear means the bars are visible, for example after a
					// swipe under non-sticky immersive mode. The next touch-up is swallowed, and
					// immersive mode is reapplied 4000 ms later by a Handler created on the UI
					// thread where this callback runs.
					if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
						interceptTouchFinish = true;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								setImmersive();
							}
						}, 4000);
					}
				}
			});
        }
    }

	@TargetApi(Build.VERSION_CODES.KITKAT)
    void hideToolbarOnWindowFocus() {

        // Re-hides the bars each time focus returns. Below API 19 the bars can only be dimmed with
        // low profile, and from API 16 the status bar is also hidden.
        if (!com.evrevel.client.Application.isFeatureEnabled(Application.Feature.Immersive)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersive();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            final int flags =
                      View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
		else {
			final int flags =
                      View.SYSTEM_UI_FLAG_LOW_PROFILE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
		}
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    void setImmersiveSticky() {
        // Same flags as setImmersive but sticky: a swipe shows the bars only for a moment without
        // clearing the hide flags.
        final int flags =
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }


    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private void setImmersive() {
        // Non-sticky immersive: a user swipe clears the hide flags, which fires the listener
        // installed in hideToolbarOnCreate.
        final int flags =
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

	protected void onAppReactivation()
	{
		// Sends true on every call while active and focused, even when the views are already
		// running.
		if (isActive && hasFocus) {
			onFocusChanged(true);
		}

		// Resumes the video, splash and GL views only on the change from paused to
		// active-and-focused with views built. Repeated calls from onResume, focus changes and
		// download completion therefore resume them once.
		if (isPaused && isActive && hasFocus && mainLayout != null) 
		{
			videoView.onResume();
			
			if (!m_blockSplashScreen) {
				splashView.onResume();
			}
			else {
				m_blockSplashScreen = false;
			}
			
			glSurfaceView.onResume();
			isPaused = false;
		}
		else if (!hasFocus) {
			onFocusChanged(false);
		}
	}

    public void editTextOnBackKey()
    {
		if (mainLayout != null) 
        {
			// Hands focus back from the text input to the GL view.
			glSurfaceView.requestFocus();
		}
    }

	/**
	 * Recursively multiplies explicit width and height, margins, padding and text size by scale.
	 * MATCH_PARENT and WRAP_CONTENT are negative markers and are left unchanged. At scale 3.375, a
	 * width of 100 becomes 337 and 12 px text becomes 40.5 px.
	 */
	static void scaleView(View v, float scale)
	{
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
			lp.width = (int) (lp.width * scale);
		}
		if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			lp.height = (int) (lp.height * scale);
		}
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
			mlp.leftMargin = (int) (mlp.leftMargin * scale);
			mlp.topMargin = (int) (mlp.topMargin * scale);
			mlp.rightMargin = (int) (mlp.rightMargin * scale);
			mlp.bottomMargin = (int) (mlp.bottomMargin * scale);
		}
		v.setLayoutParams(lp);
		v.setPadding((int) (v.getPaddingLeft() * scale), (int) (v.getPaddingTop() * scale), (int) (v.getPaddingRight() * scale), (int) (v.getPaddingBottom() * scale));
		if (v instanceof android.widget.TextView) {
			android.widget.TextView tV = (android.widget.TextView) v;
			tV.setTextSize(TypedValue.COMPLEX_UNIT_PX, tV.getTextSize() * scale);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				scaleView(vg.getChildAt(i), scale);
			}
		}
	}

	@SuppressLint("InflateParams")
    public void onCreateView()
    {
        //Create view
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
        // Once the bars have appeared, this layout steals the first ACTION_UP. ViewGroup then
        // sends ACTION_CANCEL to the child holding the gesture, so that tap does not reach the
        // game.
        mainLayout = new FrameLayout(this)
		{
			public boolean onInterceptTouchEvent(MotionEvent ev) {

				if (interceptTouchFinish) {
					if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						interceptTouchFinish = false;
						return true;
					}
					return false;
				}
				return false;
			}
		};

        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Text View
        m_textView = new TextView(this);
        // Children stack bottom to top in the order they are added: keyboard layout, GL view,
        // splash, video, then the progress view on top.
        mainLayout.addView(m_textView.m_keyboardLayout);

        // OpenGL view
		glSurfaceView = new GlSurfaceView(this, Activity.screenWidth, Activity.screenHeight);
		
		mainLayout.addView(glSurfaceView);
		
		splashView = new SplashScreen(this);
		mainLayout.addView(splashView);
		
		videoView = new Video(this);
		mainLayout.addView(videoView.layout);
		
		View progressView = layoutInflater.inflate(R.layout.main, null);
		mainLayout.addView(progressView);
		extractingView = (Extracting)progressView.findViewById(R.id.extractingView);
		loadingView = (Loading)progressView.findViewById(R.id.loadingView);

		// The inflated progress views are scaled by screen size / 320. Portrait 1080x1920 uses
		// 1080, so the scale is 3.375.
		int screenSize = GlSurfaceView.isPortrait() ? Activity.screenWidth : Activity.screenHeight;
		scaleView(progressView, (float) screenSize / 320.f);
		
        setContentView(mainLayout);
		
		// Shown by onConfigurationChanged in place of mainLayout when the orientation is not
		// landscape.
		m_EmptyView = new View(this);
		
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				m_textView.onGlobalLayout();
			}
		});
		
		// Starts the run() refresh loop now that loadingView exists.
		mainLayout.post(this);
    }
    
    public void showDialogOnUiThread(final String pTitle, final String pMessage, final int buttonFlags)
    {
    	// Lets any thread request a dialog, since the builder and show run on the UI thread.
    	runOnUiThread(new Runnable() {
    	  public void run() {
    	    showDialog(pTitle, pMessage, buttonFlags);
    	  }
    	});
    }
    
    public void showDialog(String pTitle, String pMessage, int buttonFlags)
    {
		AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.material_dialog);
		ab.setTitle(pTitle);
		ab.setMessage(pMessage);
		ab.setCancelable(false);
		// NONE gives a single Ignore button that reports NONE.
		if (buttonFlags == Helper.DIALOG_BUTTON_NONE) {
			ab.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
					m_AlertDialog = null;
				}
			});
		}
		else {
			// At most one positive button, chosen by priority OK, then YES, then RETRY, then QUIT,
			// so OK|RETRY shows only Ok. Quit ends the process without reporting a result.
			if ((buttonFlags & Helper.DIALOG_BUTTON_OK) != 0) {
				ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_OK);
						m_AlertDialog = null;
					}
				});
			}
			else if ((buttonFlags & Helper.DIALOG_BUTTON_YES) != 0) {
				ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_YES);
						m_AlertDialog = null;
					}
				});
			}
			else if ((buttonFlags & Helper.DIALOG_BUTTON_RETRY) != 0) {
				ab.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_RETRY);
						m_AlertDialog = null;
					}
				});
			}
			else if ((buttonFlags & Helper.DIALOG_BUTTON_QUIT) != 0) {
				ab.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.terminateProcess();
					}
				});
			}
		   
			// At most one negative button, chosen as NO, then ABORT, then SUPPORT. Support reports
			// its result and then ends the process.
			if ((buttonFlags & Helper.DIALOG_BUTTON_NO) != 0) {
				ab.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_NO);
						m_AlertDialog = null;
					}
				});
			}
			else if ((buttonFlags & Helper.DIALOG_BUTTON_ABORT) != 0) {
				ab.setNegativeButton("Abort", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_ABORT);
						m_AlertDialog = null;
					}
				});
			}
			else if ((buttonFlags & Helper.DIALOG_BUTTON_SUPPORT) != 0) {
				ab.setNegativeButton("Support", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_SUPPORT);
						Helper.terminateProcess();
					}
				});
			}

			// At most one neutral button, CANCEL before IGNORE, so one dialog shows up to three
			// buttons.
			if ((buttonFlags & Helper.DIALOG_BUTTON_CANCEL) != 0) {
				ab.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_CANCEL);
						m_AlertDialog = null;
					}
				});
			}
			else if ((buttonFlags & Helper.DIALOG_BUTTON_IGNORE) != 0) {
				ab.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.sendDialogResults(Helper.DIALOG_BUTTON_IGNORE);
						m_AlertDialog = null;
					}
				});
			}
		}

		// Non-cancelable, so only a button closes it. The field keeps it so onPause can dismiss
		// it.
		m_AlertDialog = ab.create();
		m_AlertDialog.show();
    }
	
	public boolean populateRequiredPermissionStates(boolean fromOnCreate) {
        // Returns true only when every permission is granted, and true for an empty list. With
        // fromOnCreate, the requested flags are reloaded from preferences and are true only for
        // stored never-ask denials.
        boolean everythingGood = true;
        for (int i = 0; i < m_requiredPermissionStates.length; i++) {
            final String permission = sRequiredPermissions[i];
            m_requiredPermissionStates[i] = ContextCompat.checkSelfPermission(this, permission);
            everythingGood &= (m_requiredPermissionStates[i] == PackageManager.PERMISSION_GRANTED);
            if (fromOnCreate) {
                final SharedPreferences deniedPermissionPreferences 
					= getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE);
                m_requiredPermissionRequested[i] = deniedPermissionPreferences.getBoolean(permission, false);
            }
        }

        return everythingGood;
    }

    /**
     * Reads the cached states only and does not query the system.
     */
    public boolean requiredPermissionsGranted()
    {
        for (int i = 0; i < m_requiredPermissionStates.length; i++) {
            if (m_requiredPermissionStates[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

	/**
	 * Expects at least one denied state and requests the first one, with code flag|index. Storage
	 * that has not been requested yet gets an explanation dialog first, whose OK makes the system
	 * request; otherwise the request is made directly.
	 */
	public void requestRequiredPermissions() {

		if (permissionRequestDialog != null) { 
			return;
		}

        String permission = null;
        int i;
        for (i = 0; i < m_requiredPermissionStates.length; i++) {
            if (m_requiredPermissionStates[i] == PackageManager.PERMISSION_DENIED) {
                permission = sRequiredPermissions[i];
                break;
            }
        }


        // The requested flag can already be true from a stored never-ask denial or the
        // expansion-path preset, which skips the explanation.
        if (i == WRITE_EXTERNAL_STORAGE_INDEX && !m_requiredPermissionRequested[i]) {
            Resources res = getResources();
            String appName = res.getString(R.string.app_display_name);
            @SuppressWarnings("deprecation")
            Spanned requiredMessage = Helper.fromHtml(
                res.getString(R.string.permissions_required_message_storage, appName));
			int requestCode = REQUIRED_PERMISSION_FLAG | i;
            permissionRequestDialog = new AlertDialog.Builder(this, R.style.material_dialog)
                .setCancelable(false)
                .setTitle(R.string.permissions_required_title)
                .setMessage(requiredMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionRequestDialog = null;
                        m_requiredPermissionRequested[WRITE_EXTERNAL_STORAGE_INDEX] = true;
                        ActivityCompat.requestPermissions(Activity.this, new String[] { sRequiredPermissions[WRITE_EXTERNAL_STORAGE_INDEX] },
                            requestCode);
                    }
                })
                .create();
            permissionRequestDialog.show();
        }
        else {
            m_requiredPermissionRequested[i] = true;
            ActivityCompat.requestPermissions(this, new String[] { permission },
                REQUIRED_PERMISSION_FLAG | i);
        }
	}

    @SuppressWarnings("deprecation")
    @SuppressLint("StringFormatInvalid")
    private void onRequestRequiredPermissionResult(int permissionIndex, final String permissions[], int[] grantResults)
    {
        Log.i(TAG, "onRequestPermissionResult handling permission " + sRequiredPermissions[permissionIndex]);

		final int whichPermission = permissionIndex;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            
			// mark the permission as granted in the shared preferences
            final SharedPreferences deniedPermissionPreferences 
				= getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE);
            final SharedPreferences.Editor deniedPermissionEditor = deniedPermissionPreferences.edit();
            deniedPermissionEditor.putBoolean(sRequiredPermissions[permissionIndex], false);
            deniedPermissionEditor.apply();

            m_requiredPermissionStates[permissionIndex] = PackageManager.PERMISSION_GRANTED;

            // On the expansion path, a grant re-checks the file. If a download starts, its screen
            // takes over; otherwise startup continues with a fresh permission check as in
            // onCreate.
            if (this.m_expDownload) {
				// if expansion files are not available, trigger a downloader
				m_expDownload = shouldTryExpansionDownload();
				if (m_expDownload) {
					this.m_expDownload = startExpansionDownloader();
				}

				if (!m_expDownload && !populateRequiredPermissionStates(true)) {
					requestRequiredPermissions();	
				}
				else if (!m_expDownload) {
					onCreateView();
				}
            }
            else if (!requiredPermissionsGranted()) {
                requestRequiredPermissions();
            }
            else {
                onCreateView();
            }
        }
        else {
			boolean shouldShowRationale;
            AlertDialog.Builder denied
				= new AlertDialog.Builder(this, R.style.material_dialog)
                  .setCancelable(false);

            final Resources res = getResources();
            final String appName = res.getString(R.string.app_display_name);
			
			// look at the result to see if we should pester the user about this
			shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, sRequiredPermissions[permissionIndex]);
			
			// No rationale after a denial means the system will not ask again. The flag is stored,
			// and the dialog sends the user to the settings page.
			if (!shouldShowRationale) {
			    // note that the user selected the never ask feature
				final SharedPreferences deniedPermissionPreferences = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE);
                final SharedPreferences.Editor deniedPermissionEditor = deniedPermissionPreferences.edit();
                deniedPermissionEditor.putBoolean(sRequiredPermissions[permissionIndex], true);
                deniedPermissionEditor.apply();

				// user can go to the settings screen
				DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						permissionRequestDialog = null;
                        openSettings();
                    }};
				
				CharSequence nameOfPermissionGroup = sRequiredPermissionDefaultNames[permissionIndex];
                // Before API 29 the permission group label comes from PackageManager. From 29 on,
                // or when the lookup fails, the fallback name "Storage" is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    PackageManager packageManager = getPackageManager();
                    try {
                        PermissionInfo pInfo = packageManager.getPermissionInfo(sRequiredPermissions[permissionIndex], 0);
                        PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(pInfo.group, 0);
                        nameOfPermissionGroup = groupInfo.loadLabel(packageManager);
                    } 
					catch (PackageManager.NameNotFoundException e) {
                        Log.w(TAG, "Permission name not found for " + sRequiredPermissions[permissionIndex] + ", using \"" + nameOfPermissionGroup + "\" instead");
                    }
                }
				
				@SuppressWarnings("deprecation")
				Spanned errorMessage = Helper.fromHtml(res.getString(R.string.permissions_denied_final, appName, nameOfPermissionGroup));
				denied.setTitle(R.string.permissions_denied_title).setMessage(errorMessage).setPositiveButton(android.R.string.ok, ok);
			}
			else {

				// denied at least once, allow the user another chance to approve it.
				DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						permissionRequestDialog = null;
						
						// Retries with the same request code, so the result comes back here for
						// the same index.
						final int requestCode = REQUIRED_PERMISSION_FLAG | whichPermission;
                        ActivityCompat.requestPermissions(Activity.this, new String[] { sRequiredPermissions[whichPermission] }, requestCode);
                    }};
					
				Spanned denialMessage = Helper.fromHtml(res.getString(R.string.permissions_rationale_message_storage, appName));
			    denied.setTitle(R.string.permissions_rationale_title).setMessage(denialMessage).setPositiveButton(R.string.permissions_denied_retry, retry);
			}

			// Either dialog blocks requestRequiredPermissions until its button clears the field.
			permissionRequestDialog = denied.create();
			permissionRequestDialog.show();
        }
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes without the flag are ignored, as are empty results from an interrupted request.
        // 0x8000 maps back to index 0.
        if ((requestCode & REQUIRED_PERMISSION_FLAG) == REQUIRED_PERMISSION_FLAG && grantResults.length > 0) {
            onRequestRequiredPermissionResult(requestCode & ~REQUIRED_PERMISSION_FLAG, permissions, grantResults);
        }
    }
	
	/**
	*
	*	The Download Functions
	*
	**/
    private IDownloaderService mRemoteService;
    private android.widget.TextView mStatusText;
    private android.widget.TextView mProgressFraction;
    private android.widget.TextView mProgressPercent;
    private android.widget.TextView mAverageSpeed;
    private android.widget.TextView mTimeRemaining;
    private ProgressBar mPB;
    private View mDashboard;
    private View mCellMessage;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private boolean mCancelValidation;
    private boolean m_statePaused;
    private int m_state;
    private Button mResumeOverCellularButton;
    private IStub mDownloaderClientStub;

    /**
     * m_state starts at 0. The status text changes only when the state actually changes.
     */
    private void setState(int newState)
    {
        if (m_state != newState) {
            m_state = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Records the state the pause button toggles from and shows Resume or Pause to match.
     */
    public void setButtonPausedState(boolean paused)
    {
        m_statePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume :
                R.string.text_button_pause;
        mPauseButton.setText(stringResourceID);
    }
	
    private void initializeDownloadUI()
    {
        // The stub is created here, connected in onResume and disconnected in onStop. The
        // downloader layout replaces the content view, so no game views exist while it shows.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, APKExpansionService.class);
        setContentView(R.layout.downloader);

        mPB = (ProgressBar) findViewById(R.id.progressBar);
        mStatusText = (android.widget.TextView) findViewById(R.id.statusText);
        mProgressFraction = (android.widget.TextView) findViewById(R.id.progressAsFraction);
        mProgressPercent = (android.widget.TextView) findViewById(R.id.progressAsPercentage);
        mAverageSpeed = (android.widget.TextView) findViewById(R.id.progressAverageSpeed);
        mTimeRemaining = (android.widget.TextView) findViewById(R.id.progressTimeRemaining);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mPauseButton = (Button) findViewById(R.id.pauseButton);
        mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if (mRemoteService != null) {
                    if (m_statePaused) {
                        mRemoteService.requestContinueDownload();
                    }
                    else {
                        mRemoteService.requestPauseDownload();
                    }
                }
                // The label toggles even when the service has not connected yet and no request was
                // sent.
                setButtonPausedState(!m_statePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        mResumeOverCellularButton = (Button) findViewById(R.id.resumeOverCellular);
        mResumeOverCellularButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if (mRemoteService != null) {
                    // Allows downloading over cellular, resumes the download and hides the
                    // cellular prompt.
                    mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    mRemoteService.requestContinueDownload();
                }
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }
    
    public boolean shouldTryExpansionDownload() {
    	try {
        	// Returns true when the expansion file is missing. Returns false when it exists or
        	// when its path cannot be resolved.
        	File f = new File(Helper.getAPKExpansionPath());
            if (!f.exists()) {
            	return true;	
            }
            else {
            	return false;	
            }
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    public boolean startExpansionDownloader()
    {
    	
    	try {
    		// Build an Intent to start this activity from the Notification
	        Intent notifierIntent = getIntent();
			// The notification's pending intent relaunches this activity class with the launch
			// intent's action and categories. CLEAR_TOP removes activities above it in the task.
			Intent newIntent = new Intent(this, getClass());
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setAction(notifierIntent.getAction());
			if (notifierIntent.getCategories() != null) {
				for (String category : notifierIntent.getCategories())
				{
					newIntent.addCategory(category);
				}
			}
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	        // Start the download service (if required)
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
	                pendingIntent, APKExpansionService.class);
	
	        // If download has started, initialize this activity to show download progress
	        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	        	initializeDownloadUI();
	            return true;
	        }
    	}
    	catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }

        return false;
    }
    
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers this client's messenger with the service so that state and progress callbacks
        // reach this activity.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                showDashboard = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                showDashboard = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                showCellMessage = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // The stub is disconnected and cleared, so onResume and onStop skip connect and
                // disconnect from here on.
                mDownloaderClientStub.disconnect(this);
                mDownloaderClientStub = null;

                // The download finishes after onResume has already run, so once the views are
                // built onAppReactivation must resume them here. The early return skips the
                // downloader widget updates.
                if (!populateRequiredPermissionStates(false)) {
                    requestRequiredPermissions();
                }
                else {
                    onCreateView();
                    onAppReactivation();
                }
                return;
            default:
                indeterminate = true;
                showDashboard = true;
        }
        // Visibility is set only when it changes.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        mAverageSpeed.setText(getString(com.cydero.headshot.R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(com.cydero.headshot.R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        progress.mOverallTotal = progress.mOverallTotal;
        // Totals are shifted right by 8 bits (divided by 256) to fit an int. A 1073741824-byte
        // total becomes 4194304. The percentage uses the unshifted longs, so
        // 536870912*100/1073741824 gives 50%.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }
	
	@Override
	public void run() {
		
		// Refreshes the loading view on every tick. The extracting view is refreshed until its
		// refresh returns false, then dropped. The loop reposts every 1000/60 = 16 ms by integer
		// division and stops when onPause removes the callbacks.
		loadingView.refresh();

		// If there is an extraction view refresh them
		if (extractingView != null && !extractingView.refresh()) {
			extractingView = null;
		}
			
		// 60 frames within one second
		mainLayout.postDelayed(this, (1000 / 60));
	}
	
	/**
	*
	*	The JNI Calls
	*
	**/
	public static void executeOnUiThread(Runnable run) {
		// On the UI thread the work runs before this returns. From any other thread it is queued
		// through instance, and the call returns at once.
		if (Helper.isUiThread()) {
			run.run();
		} 
		else {
			instance.runOnUiThread(run);
		}
	}

    /**
     * Implemented in native code. They receive the focus state, whether the trim callback ran on
     * the UI thread, and a URL string.
     */
    static native void onFocusChanged(boolean isFocused);
    static native void pruneMemory(boolean isUi);
	public static native void openURL(String pURL);
}
