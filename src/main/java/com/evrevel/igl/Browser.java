/*
 * Shows a full-screen WebView overlay with a close button on top of the activity's main layout. A
 * single instance lives in a static field: create inflates and attaches it on first use, and the
 * destroy methods detach it and clear the native cache. An atomic State value coordinates work
 * started off the UI thread with UI-thread callbacks. The layout stays invisible until a page
 * finishes loading, and a load error before that point hides the browser and reports to native
 * code.
 */
package com.evrevel.igl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrevel.client.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

public class Browser
{
	@Retention( RetentionPolicy.SOURCE )
	private @interface State
	{
		/**
		 * The numeric order matters. showBrowser refuses any state above DISMISSED, and
		 * onPageFinished reveals the layout only above DISMISSING, meaning SHOWING or SHOWN.
		 */
		int
		DESTROYING = -1,
		DESTROYED   = 0,
		DISMISSED   = 1,
		DISMISSING  = 2,
		SHOWING     = 3,
		SHOWN       = 4;
	}

	static native void clearCache();
	static native String getCachePath();
	static native void onHideBrowser();
	static native void onError();

	private static AtomicInteger state = new AtomicInteger( State.DESTROYED );
	public static int getState(){ return state.get(); }
	public static void setState( int newState ){ state.set( newState ); }

	private WebView         webView;
	private WebSettings     webSettings;
	private RelativeLayout  browserLayout;
	private ImageButton     closeButton;
	private MyWebViewClient webClient;

	/**
	 * File and content access, form saving and geolocation are switched off while JavaScript is
	 * kept on. The API-level checks apply only the settings each Android version offers.
	 */
	private Browser( View browser ) {
		instance = this;

		browserLayout = (RelativeLayout)browser;
		browserLayout.setVisibility( View.INVISIBLE );

		webView = (WebView)browserLayout.findViewById( R.id.browserWebview );
		webSettings = webView.getSettings();
		webSettings.setAllowContentAccess( false );
		webSettings.setAllowFileAccess( false );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			webSettings.setAllowFileAccessFromFileURLs( false );
			webSettings.setAllowUniversalAccessFromFileURLs( false );
		}
		webSettings.setBuiltInZoomControls( true );
		webSettings.setDisplayZoomControls( false );
		webSettings.setGeolocationEnabled( false );
		webSettings.setJavaScriptEnabled( true );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
		webSettings.setSaveFormData( false );
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
			webSettings.setSavePassword( false );
		webSettings.setUseWideViewPort( false );

		closeButton = (ImageButton)browserLayout.findViewById( R.id.webCloseButton );
		closeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				onHideBrowser();
			}
		});

		webClient = new MyWebViewClient();
		webView.setWebViewClient( webClient );
		// Remote WebView debugging follows the app's DEBUG build flag.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) WebView.setWebContentsDebuggingEnabled( com.cydero.headshot.BuildConfig.DEBUG );

		// The loading animation is started once here. After that, the client only toggles its
		// visibility.
		webClient.progressBar = (ImageView)browserLayout.findViewById( R.id.webLoadingProgress );
		((AnimationDrawable)webClient.progressBar.getDrawable()).start();
	}

	/**
	 * Consumes the back press only while the overlay is visible, and returns false when hidden so
	 * the caller can handle back itself. It steps back in history only when the previous entry has
	 * a URL that is not about:blank. At the first entry, with no history, or when the previous
	 * page is blank, it asks native code to hide the browser instead.
	 */
	public boolean onBackButton()
	{
		if( instance.browserLayout.getVisibility() == View.VISIBLE )
		{
			if( webView.canGoBack() )
			{
				WebBackForwardList navigation = webView.copyBackForwardList();
				int at = navigation.getCurrentIndex();
				if( at == 0 ) {
					onHideBrowser();
					return true;
				}
				String page = navigation.getItemAtIndex( at-1 ).getOriginalUrl();
				if( page != null && !page.equals( "about:blank" ) ) {
					webView.goBack();
					return true;
				}

				onHideBrowser();
				return true;
			}

			onHideBrowser();
			return true;
		}

		return false;
	}

	static Browser instance;
	public static void create()
	{
		// Idempotent: later calls reuse the existing view and its WebView.
		if( instance == null ) {
			View browser = LayoutInflater.from( Activity.instance ).inflate( R.layout.browser, null );
			Activity.instance.mainLayout.addView( browser );
			instance = new Browser( browser );
		}
	}

	/**
	 * Marks DESTROYING at once but tears down on the UI thread only if the state is still
	 * DESTROYING by then. A showBrowser call in between sets SHOWING, and that cancels the
	 * teardown.
	 */
	public static void destroyFromGameThread()
	{
		setState( State.DESTROYING );
		Activity.instance.runOnUiThread( new Runnable() {
			public void run() {
				if( getState() == State.DESTROYING ) {
					Browser.clearCache();
					ViewGroup parentViewGroup = (ViewGroup)instance.browserLayout.getParent();
							  parentViewGroup.removeView( instance.browserLayout );
					instance = null;
					Browser.setState( State.DESTROYED );
				}
			}
		});
	}

	/**
	 * Tears down directly with no state check. It must therefore run on the UI thread while an
	 * instance exists.
	 */
	public static void destroyFromMainThread()
	{
		Browser.clearCache();
		ViewGroup parentViewGroup = (ViewGroup)instance.browserLayout.getParent();
		parentViewGroup.removeView( instance.browserLayout );
		instance = null;
		Browser.setState( State.DESTROYED );
	}

	/**
	 * Returns false and does nothing while the state is DISMISSING, SHOWING or SHOWN. Otherwise it
	 * claims SHOWING at once and returns true before any work is done on the UI thread. An empty
	 * close_drawable keeps the layout's own close image, and a name with no matching drawable is
	 * ignored.
	 */
	public static boolean showBrowser( final String website_url, int x, int y, int w, int h, final String close_drawable )
	{
		if( getState() > State.DISMISSED )
			return false;
		setState( State.SHOWING );
		Activity.instance.runOnUiThread( new Runnable() {
			public void run() {
				Browser.create();

				if( !close_drawable.isEmpty() )
				{
					Resources res     = Activity.instance.getResources();
					int drawable_id   = res.getIdentifier( close_drawable, "drawable", Activity.instance.getPackageName() );
					if( drawable_id != 0 )
					{
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
							instance.closeButton.setImageDrawable( res.getDrawable( drawable_id, null ) );
						else
							instance.closeButton.setImageDrawable( res.getDrawable( drawable_id ) );
					}
				}

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT );
				instance.browserLayout.setLayoutParams( params );

				instance.webView.loadUrl( website_url );
				instance.webView.clearHistory();

				// SHOWN means the load has been started, not finished. Visibility waits for
				// onPageFinished.
				setState( State.SHOWN );
			}
		});

		return true;
	}

	/**
	 * Hides immediately on the calling thread and keeps the WebView attached for reuse. After
	 * this, showBrowser is refused until setState moves the state back to DISMISSED or lower.
	 */
	public static boolean hideBrowser()
	{
		setState( State.DISMISSING );

		instance.webView.clearHistory();
		instance.browserLayout.setVisibility( View.INVISIBLE );

		return true;
	}

	private class MyWebViewClient extends WebViewClient
	{

		public ImageView progressBar;

		@Override public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			progressBar.setVisibility( View.VISIBLE );
			progressBar.invalidate();
			super.onPageStarted( view, url, favicon );
		}

		@Override public void onPageFinished( WebView view, String url ) {
			progressBar.setVisibility( View.INVISIBLE );
			// Reveals and raises the overlay only while it is still hidden and the state is
			// SHOWING or SHOWN. A load that finishes after hideBrowser leaves it hidden.
			if( instance != null && instance.browserLayout.getVisibility() != View.VISIBLE && Browser.getState() > State.DISMISSING )
			{
				instance.browserLayout.setVisibility( View.VISIBLE );
				instance.browserLayout.bringToFront();
			}
			super.onPageFinished( view, url );
		}

		@Override public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			show_error();
		}
		@Override public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
			show_error();
		}


		/**
		 * An error closes the browser only while it is still invisible, which means the first page
		 * failed. Errors that arrive once it is visible are ignored.
		 */
		private void show_error()
		{
			if( instance != null )
				if( instance.browserLayout.getVisibility() == View.INVISIBLE )
				{
					onHideBrowser();
					onError();
				}
		}
	}

}
