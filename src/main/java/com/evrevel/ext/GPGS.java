/*
 * Keeps one Google Play Games client for the app and links its sign-in, achievement and
 * leaderboard calls to native code. onCreate builds the client, onStart reconnects it and onStop
 * disconnects it and saves state. Connection failures reach onConnectionFailed. It opens the
 * sign-in resolution only after onStart(true) and only while a click or the saved dismissal count
 * allows it. The results come back through onActivityResult. The show methods either open the
 * games screen at once or call signIn and leave a one-shot callback, which onConnected runs. The
 * native onConnected and onDisconnected report state changes.
 */
package com.evrevel.ext;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evrevel.client.Application;
import com.evrevel.igl.Activity;
import com.evrevel.igl.Helper;

public class GPGS implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Holds an action deferred until the next successful connection; onConnected runs it once and
	 * clears it.
	 */
	private interface SignInCallback
	{
        public void run();
    };

    /**
     * These match the Android Activity result codes RESULT_CANCELED (0) and RESULT_OK (-1) that
     * onActivityResult receives.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;

	private static final String TAG = "GPGS";

	/**
	 * With the value 1, a single dismissal moves the count from 0 to 1, and 1 < 1 is false, so
	 * automatic sign-in stops.
	 */
	private static final int MAX_CANCELS = 1; // Max number of consecutive sign-in cancellations
	/**
	 * numRetries counts retries since the last connection; onConnected and reset() set it back
	 * to zero.
	 */
	private static final int MAX_RETRIES = 3; // Max number of auto-connect retries

	private final static String scores = "scores";
	private final static String achievements = "achievements";

    private static final String PREFS_NAME = "GPGS";
    /**
     * The dismissal count is stored under this key so it survives restarts.
     */
    private static final String PREF_KEY_TIMES_DISMISSED = "times_dismissed";

	/**
	 * onActivityResult branches on these codes to tell sign-in results apart from returns from the
	 * achievement and leaderboard screens.
	 */
	private static final int REQUEST_CODE_ACHIEVEMENTS = 9002;
	private static final int REQUEST_CODE_LEADERBOARDS = 9003;
	private static final int REQUEST_CODE_SIGN_IN = 9001;

	/**
	 * Created eagerly; every static method works on this one object, and it is also the listener
	 * registered with the client.
	 */
	private static GPGS instance = new GPGS();

	private GoogleApiClient apiClient;
	private boolean isResolvingConnectionFailure = false; //Whether we're inside of `onConnectionFailed`
	private boolean shouldAutoStartSignInFlow; //Whether we should try to silently connect on `onStart`
    /**
     * Loaded from and saved to preferences; once it reaches MAX_CANCELS, automatic sign-in stops.
     */
    private int numTimesDismissedLogin;
	private int numRetries; //Number of consecutive auto-connect retries
	private SignInCallback signInCallback;
    private boolean signInClicked = false; //Whether the user has pressed the login button
    /**
     * Only ever set to true, by onStart(true). Until then onConnectionFailed never opens the
     * sign-in UI, even after signIn is clicked.
     */
    private boolean isFinishedFTUE = false;

	private static GPGS getInstance() { 
        return instance; 
	}

    public static void onCreate()
    {
        GPGS instance = getInstance();
    	// Only the first call builds the client and loads preferences; later calls keep the
    	// existing client.
    	if (instance.apiClient == null)
    	{
    		// Needs Activity.instance to be set. Popups attach to the activity's content view.
    		instance.apiClient = new GoogleApiClient.Builder(Activity.instance)
    		.addConnectionCallbacks(getInstance())
    		.addOnConnectionFailedListener(getInstance())
    		.addApi(Games.API)
    		.addScope(Games.SCOPE_GAMES)
    		.setViewForPopups(Activity.instance.findViewById(android.R.id.content))
    		.build();

            instance.loadSharedPreferences();
    	}
    }

	public static void onStart(boolean fromNative)
	{
		Helper.Log(TAG, ".onStart(fromNative = " + fromNative + ")");

        GPGS instance = getInstance();

        // The |= keeps the flag true once set, so a later onStart(false) does not clear it.
        instance.isFinishedFTUE |= fromNative;

        // Reloading clears isResolvingConnectionFailure and recomputes shouldAutoStartSignInFlow
        // on each start.
        instance.loadSharedPreferences();

		if (getInstance().apiClient != null)
		{
			Helper.Log(TAG, ".onStart:reconnecting");
    		// The outcome arrives through onConnected or onConnectionFailed.
    		getInstance().apiClient.reconnect();
		}
    }

    public static void onStop()
    {
		Helper.Log(TAG, ".onStop");

		GPGS instance = getInstance();

		// Disconnects only a live connection; exceptions are logged, not thrown.
		if (instance.isConnected())
		{
			Helper.Log(TAG, ".onStop:disconnecting");
			try
			{
	            instance.apiClient.disconnect();
			} 
			catch (Exception e) 
			{
				Helper.Log(TAG, e.getMessage());
			}
        }

        // Runs even when not connected, which also recomputes the automatic sign-in flag.
        instance.saveSharedPreferences();
    }

    // END Android methods
    ///////////////////////////////

    // BEGIN Private methods
    ///////////////////////////////

	private boolean isConnected() { 
		return apiClient != null && apiClient.isConnected();
	}

	private boolean canShowActivity()
	{
		return isConnected() && Activity.instance != null;
	}

    private void loadSharedPreferences()
    {
        SharedPreferences settings = Application.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        numTimesDismissedLogin = settings.getInt(PREF_KEY_TIMES_DISMISSED, 0);
        isResolvingConnectionFailure = false;
        // Example: a stored count of 0 gives true; a count of 1 or more gives false.
        shouldAutoStartSignInFlow = numTimesDismissedLogin < MAX_CANCELS;
    }

    private void saveSharedPreferences()
    {
        // Recomputed here so the in-memory flag agrees with the count being saved.
        shouldAutoStartSignInFlow = numTimesDismissedLogin < MAX_CANCELS;
        SharedPreferences.Editor editor = Application.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(PREF_KEY_TIMES_DISMISSED, numTimesDismissedLogin);
        editor.apply();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        Activity.instance.m_blockSplashScreen = true;

	    if(requestCode == REQUEST_CODE_SIGN_IN)
	    {
	        final GPGS instance = getInstance();
	        // Clearing both flags lets the next onConnectionFailed act again.
	        instance.signInClicked = false;
	        instance.isResolvingConnectionFailure = false;

	        if(resultCode == RESULT_OK)
            {
                // Successfully signed in
                if (instance.apiClient != null) {
                    // Connecting after a successful resolution should lead to onConnected, which
                    // runs any pending callback.
                    instance.apiClient.connect();
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // Sign-in dismissed by the user.
                instance.numTimesDismissedLogin++;
                // Further dismissals after manual sign-in attempts keep raising the count past
                // MAX_CANCELS.
                instance.saveSharedPreferences();
            }
            else
            {
                // Games activity result codes
                switch (resultCode)
                {
                    case 10002:
                        GoogleApiAvailability.getInstance().getErrorDialog(Activity.instance, 17, requestCode).show();
                        break;
                    case 10001:
                    case 10003:
                    case 10004:
                    case 10005:
                    case 10006:
                    case 10008:
                        break;
                    default:
                        return;
                }

                // Unrecoverable error. The user will never
                // see the sign-in UI again.
                instance.numTimesDismissedLogin = MAX_CANCELS;
                instance.saveSharedPreferences();
	        }
	    }
		else if(requestCode == REQUEST_CODE_ACHIEVEMENTS || requestCode == REQUEST_CODE_LEADERBOARDS)
	    {
	     	if (resultCode == 10001) // Reconnect required
            {
		     	// Signing out here also raises the dismissal count to MAX_CANCELS.
		     	disConnect(true);
	     	}
	    }
	}

	/**
	 * Returns true while a resolution or retry is under way. onConnectionFailed stores the result
	 * in isResolvingConnectionFailure.
	 */
	private boolean resolveConnectionFailure(ConnectionResult connectionResult, int requestCodeSignIn)
	{
		if(connectionResult.hasResolution())
        {
			Helper.Log(TAG, ".resolveConnectionFailure() connectionResult.hasResolution() == true");
			return startResolutionForResult(connectionResult, requestCodeSignIn);
		}
        else
        {
			int errorCode = connectionResult.getErrorCode();
			Helper.Log(TAG, ".resolveConnectionFailure() ERROR: " + errorCode );

			switch(errorCode)
            {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
				// Returning true marks the failure as being resolved, so further failures are
				// ignored until onActivityResult or onStart clears the flag.
				GoogleApiAvailability.getInstance().getErrorDialog(Activity.instance, errorCode, requestCodeSignIn).show();
				return true;
            case ConnectionResult.NETWORK_ERROR:
            case ConnectionResult.INTERNAL_ERROR:
				// With MAX_RETRIES at 3, at most three retries run before the fallthrough. Only
				// onConnected and reset set numRetries back to zero.
				if (getInstance().apiClient != null && numRetries < MAX_RETRIES) {
					numRetries++;
                    getInstance().apiClient.connect();
                    return true;
                }
                break;
                default:
                    break;
			}

            // Unresolvable errors and used-up retries end here. Automatic sign-in is turned off
            // and the change is saved.
            getInstance().numTimesDismissedLogin = MAX_CANCELS;
            getInstance().saveSharedPreferences();
			return false;
        }
	}
	
	private boolean startResolutionForResult(ConnectionResult connectionResult, int requestCode)
	{
		try
		{
			// The result comes back through onActivityResult with the given request code.
			connectionResult.startResolutionForResult(Activity.instance, requestCode);
			Helper.Log(TAG, ".startResolutionForResult()");
		}
        catch (IntentSender.SendIntentException e)
        {
			// The intent was canceled before it was sent.  Attempt to reconnect.
			Helper.Log(TAG, ".startResolutionForResult() Intent was cancelled");
            if(apiClient != null){
                apiClient.connect();
            }
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Helper.Log(TAG, ".onConnected()");
		
		// The callback runs once: it is cleared after it runs, so a later onConnected does not
		// repeat it. A connection also ends the run of consecutive retries.
		numRetries = 0;
		if(signInCallback != null)
		{
			Helper.Log(TAG, ".onConnected() calling signInCallback.run()");
			signInCallback.run();
			signInCallback = null;
		}

        // The native side is told after any pending callback has run.
        onConnected();
    }

	@Override
	public void onConnectionSuspended(int cause)
	{
        // Any exception from reconnect is discarded. The native side is told of the disconnect
        // even while the reconnect is pending.
        if(apiClient != null)
        {
            Helper.Log(TAG, ".onConnectionSuspended:reconnecting");
            try
            {
                apiClient.reconnect();
            } 
            catch (Exception e)
            {
            }
        }
        onDisconnected();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Helper.Log(TAG, ".onConnectionFailed() called, result: " + result);

		// Only one resolution runs at a time. The flag is cleared by the sign-in branch of
		// onActivityResult and by loadSharedPreferences.
		if(isResolvingConnectionFailure){
			Helper.Log(TAG, ".onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		if(isFinishedFTUE && (signInClicked || shouldAutoStartSignInFlow))
        {
			Helper.Log(TAG, ".onConnectionFailed() attempting to resolve connection failure...");

			// Both flags are cleared before resolving, so a later failure does not prompt again
			// until another click or a reload from onStart.
			shouldAutoStartSignInFlow = false;
			signInClicked = false;
			isResolvingConnectionFailure = resolveConnectionFailure(result, REQUEST_CODE_SIGN_IN);
		}
	}
	
	// END Google API callbacks
	///////////////////////////////
	
	// Sign in user in with google play games
	public static void signIn()
    {
		GPGS instance = getInstance();

		if (instance.apiClient != null)
        {
            instance.signInClicked = true;
            // Clears any pending callback, so the show methods must assign theirs after calling
            // signIn.
            instance.signInCallback = null;

            instance.apiClient.connect();
		}
	}
	
	public static void signOut() {
		disConnect(true);
	}
	
	/**
	 * When signOutOfGames is true, the dismissal count is also raised to MAX_CANCELS, which turns
	 * off automatic sign-in.
	 */
	private static void disConnect(boolean signOutOfGames){
		if(getInstance().isConnected())
		{
			try
			{
				if(signOutOfGames)
				{
                    GPGS instance = getInstance();
					// Only raises the count, so a count already above MAX_CANCELS is kept.
					if (instance.numTimesDismissedLogin < MAX_CANCELS)
					{
						instance.numTimesDismissedLogin = MAX_CANCELS;
                        instance.saveSharedPreferences();
					}
					Games.signOut(getInstance().apiClient);
				}
					getInstance().apiClient.disconnect();
			}
            catch (Exception e)
            {

			}
        }
		
		// These run even when not connected, so the native side always receives onDisconnected.
		getInstance().signInClicked = false;
        onDisconnected();
	}
	
	public static void showAchievements()
	{
		if (getInstance().canShowActivity()){
			// Drops any callback left from an earlier sign-in attempt so it won't fire later.
			getInstance().signInCallback = null;
			try
			{
				Activity.instance.startActivityForResult(Games.Achievements.getAchievementsIntent(getInstance().apiClient), REQUEST_CODE_ACHIEVEMENTS);
			} catch (Exception e) {}
		}
		else
		{
			// signIn runs first because it clears signInCallback. The callback then waits for
			// onConnected; if no client exists it simply stays pending.
			signIn();
			getInstance().signInCallback = new SignInCallback()
			{	
				@Override
				public void run() {
					try
					{
						Activity.instance.startActivityForResult(Games.Achievements.getAchievementsIntent(getInstance().apiClient), REQUEST_CODE_ACHIEVEMENTS);
					} catch (Exception e) {}

				}
			};
		}
	}
	
	public static void showLeaderboards() 
	{
		if (getInstance().canShowActivity())
		{
			// A direct open cancels any pending deferred open.
			getInstance().signInCallback = null;
			try
			{
				Activity.instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getInstance().apiClient), REQUEST_CODE_LEADERBOARDS);
			} 
			catch (Exception e) 
			{
			}
		}
		else
		{
			signIn();
			getInstance().signInCallback = new SignInCallback()	{	
				@Override
				public void run() {
					try
					{
						Activity.instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getInstance().apiClient), REQUEST_CODE_LEADERBOARDS);
					} catch (Exception e) {}

				}
			};
		}
	}

	/**
	 * leaderboardId is final because the deferred callback captures it.
	 */
	public static void showLeaderboardsForId(final String leaderboardId) {
		if (getInstance().canShowActivity()){
			getInstance().signInCallback = null;
			try
			{
				Activity.instance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getInstance().apiClient, leaderboardId), REQUEST_CODE_LEADERBOARDS);
			} catch (Exception e) {}
		}
		else
		{
			signIn();
			getInstance().signInCallback = new SignInCallback()
			{	
				@Override
				public void run() {
					try
					{
						Activity.instance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getInstance().apiClient, leaderboardId), REQUEST_CODE_LEADERBOARDS);
					} 
					catch (Exception e) 
					{
					}

				}
			};
		}
	}

	public static void achievementIncrement(String achievementId, int inc)
	{
		// Progress is sent only while connected; otherwise it is dropped, not queued, and
		// exceptions are discarded.
		if (getInstance().isConnected())
		{

			try
			{
				Games.Achievements.increment(getInstance().apiClient, achievementId, inc);
			} catch (Exception e) {}
		}
	}
	
	public static void achievementSetSteps(String achievementId, int steps)
	{
		if (getInstance().isConnected())
		{
			
			try
			{
				Games.Achievements.setSteps(getInstance().apiClient, achievementId, steps);
			} catch (Exception e) {}
		}
	}
	
	public static void achievementUnlock(String achievementId)
	{
		if (getInstance().isConnected())
		{

			try
			{
				Games.Achievements.unlock(getInstance().apiClient, achievementId);
			} catch (Exception e) {}
		}
	}
	
	public static void leaderboardSubmitScore(String leaderboardId, long score)
	{
		if (getInstance().isConnected())
		{

			try
			{
				Games.Leaderboards.submitScore(getInstance().apiClient, leaderboardId, score);
			} catch (Exception e) {}
		}
	}
	
	public static void leaderboardSubmitScoreWithTag(String leaderboardId, long score, String scoreTag)
	{
		// Like leaderboardSubmitScore but adds the tag; likewise dropped when not connected.
		if (getInstance().isConnected())
		{
            try
			{
				Games.Leaderboards.submitScore(getInstance().apiClient, leaderboardId, score, scoreTag);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Both reset entry points behave the same. They sign out, then zero both counts, overriding
	 * the MAX_CANCELS that signOut stored, so automatic sign-in is allowed again.
	 */
	private static void reset(String type){
		signOut();
		
		GPGS instance = getInstance();
		if (instance != null)
		{
			instance.numRetries = 0;
			instance.numTimesDismissedLogin = 0;
            instance.saveSharedPreferences();
		}
	}
	
	public static void resetAchievements()
	{
		reset(achievements);
	}

	public static void resetLeaderboards()
	{
		reset(scores);
	}

    /**
     * Implemented in native code; called after a connection and whenever disconnect or suspend
     * handling runs.
     */
    static native void onConnected();
    static native void onDisconnected();
}
