/*
 * Connects Facebook login, logout, permission revocation and profile reads to native code. One
 * instance, made when the class initializes, owns the CallbackManager registered with
 * LoginManager. A shared callbackId records which native request the next login result belongs to,
 * and the login and profile entry points set it on the UI thread of Activity.instance before
 * acting. Graph responses are mapped to Error codes by onError, and results go back through the
 * native on* methods.
 */
package com.evrevel.ext;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrevel.igl.Activity;
import com.evrevel.igl.Helper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

public class Facebook
{
	/**
	 * Native request id for the pending login; 0 means the login callbacks report nothing.
	 */
	private long callbackId;
	private CallbackManager callbackManager;

	/**
	 * Result codes passed to the native callbacks. Source retention means the annotation only
	 * marks int values in source.
	 */
	@Retention(RetentionPolicy.SOURCE)
	private @interface Error
	{
		int NONE = 0;
		int CANCELLED = 1;
		int PERMISSIONS = 2;
		int RETRY = 3;
		int REOPEN = 4;
		int DUPLICATE = 5;
		int UNKNOWN = 6;
	}

	private static final int FB_ERROR_API_PERMISSION_DENIED = 10;
	private static final int FB_ERROR_API_SESSION = 102;
	private static final int FB_ERROR_ACCESS_TOKEN_EXPIRED = 190;
	private static final int FB_ERROR_API_PERMISSION_BEGIN = 200;
	private static final int FB_ERROR_API_PERMISSION_END = 299;
	private static final int FB_ERROR_DUPLICATE_POST = 506;

	private static final int FB_SUB_ERROR_EXPIRED = 463;
	private static final int FB_SUB_ERROR_INVALID_ACCESS_TOKEN = 467;
	
	static final String TAG = Facebook.class.getSimpleName();
	

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Must be fed the activity's results so a login result reaches the callback registered in
		// the constructor.
		Facebook.instance.callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a Graph response to an Error code. No error gives NONE, and a login-recoverable
	 * category starts Facebook's recovery on Activity.instance and gives RETRY. Otherwise the code
	 * and subcode decide: code 250 is in the 200 to 299 range and gives PERMISSIONS, code 102 with
	 * subcode 463 gives REOPEN, and code 102 with subcode 460 falls through to UNKNOWN.
	 */
	@Error
	private static int onError(GraphResponse response)
	{
		FacebookRequestError error = response.getError();
		
		if (error == null) {
			return Error.NONE;
		}

		switch (error.getCategory())
		{
			case LOGIN_RECOVERABLE:
			{
				LoginManager.getInstance().resolveError(Activity.instance, response);

				return Error.RETRY;
			}
	
			default:
			{
				int code = error.getErrorCode();
				int subCode = error.getSubErrorCode();

				if ((code == 5 && subCode == 3501) || code == FB_ERROR_DUPLICATE_POST) {
					return Error.DUPLICATE;
				}

				if (code == FB_ERROR_API_PERMISSION_DENIED || (code >= FB_ERROR_API_PERMISSION_BEGIN && code <= FB_ERROR_API_PERMISSION_END)) {
					return Error.PERMISSIONS;
				}
	
				if (code == FB_ERROR_API_SESSION && (subCode == 0 || subCode == FB_SUB_ERROR_EXPIRED || subCode == FB_SUB_ERROR_INVALID_ACCESS_TOKEN)) {
					return Error.REOPEN;
				}
	
				if (code == FB_ERROR_ACCESS_TOKEN_EXPIRED) {
					return Error.REOPEN;
				}

				return Error.UNKNOWN;
			}
		}
	}

	/**
	 * Logs a Base64 SHA digest of each signing certificate to the debug log; lookup and algorithm
	 * failures are ignored and log nothing.
	 */
	static void PrintKeyHash() {
		try {
			PackageInfo info = Helper.packageManager.getPackageInfo(Helper.packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(TAG, Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		
		}
	}

	/**
	 * Runs once, when the static instance is created. A successful login goes on to getProfile, so
	 * native code gets onGetProfile rather than onLogIn; a cancel or an error calls onLogIn with
	 * facebook id 0.
	 */
	private Facebook() {
		callbackManager = CallbackManager.Factory.create();
		
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				Helper.Log(TAG, "onSuccess");
				if (callbackId != 0) {					
					getProfile(callbackId);
				}
			}

			@Override
			public void onCancel() {
				Helper.Log(TAG, "onCancel");
				if (callbackId != 0) {					
					onLogIn(callbackId, 0);
				}
			}

			@Override
			public void onError(FacebookException e) {
				Helper.Log(TAG, "onError");
				if (callbackId != 0) {					
					onLogIn(callbackId, 0);
				}
			}
		});
	}

	private static Facebook instance = new Facebook();

	public static void close() {
		// Clears the current token on the UI thread; no native callback follows.
		Activity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AccessToken.setCurrentAccessToken(null);
			}
		});
	}

	public static void logIn(final String[] permissions, final long callbackId) {		
		Activity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Facebook.instance.callbackId = callbackId;
				// With a callback id, the login UI is shown for the given read permissions. With
				// 0, the current token is only refreshed in the background and no native callback
				// follows.
				if (callbackId != 0) {					
					LoginManager.getInstance().logInWithReadPermissions(Activity.instance, Arrays.asList(permissions));
				} else {
					AccessToken.refreshCurrentAccessTokenAsync();
				}
			}
		});
	}

	public static void logOut(final long callbackId) {
		Activity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Facebook.instance.callbackId = callbackId;
				LoginManager.getInstance().logOut();
				// Reports NONE right away, without any server call.
				onLogOut(callbackId, Error.NONE);
			}
		});
	}

	public static void fullLogOut(final long callbackId)
	{
		Activity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Facebook.instance.callbackId = callbackId;
				AccessToken token = AccessToken.getCurrentAccessToken();
				// With a valid token, the app's permissions are revoked first by deleting
				// me/permissions. On success logOut runs, so native code hears onLogOut;
				// onFullLogOut is sent only on error. A missing or expired token goes straight to
				// logOut.
				if (token != null && !token.isExpired()) {
					GraphRequest request = GraphRequest.newDeleteObjectRequest(token, "me/permissions", new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							@Error int error = onError(response);
							if (error != Error.NONE) {
								onFullLogOut(callbackId, error);
							} else {
								logOut(callbackId);
							}
						}
					});
					request.executeAsync();
				} else {
					logOut(callbackId);
				}
			}
		});
	}

	public static void getProfile(final long callbackId) {
		Activity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Facebook.instance.callbackId = callbackId;
				AccessToken token = AccessToken.getCurrentAccessToken();
				if (token != null && !token.isExpired()) {
					GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							long facebookId = 0;
							String email = null;
							String gender = null;
							String name = null;
							String firstName = null;
							String lastName = null;
							int ageMin = 0;
							int ageMax = 0;
							// The callback's object is replaced by the response's JSON. On an
							// error or missing JSON, onGetProfile gets id 0, null strings and zero
							// ages.
							if (onError(response) == Error.NONE && (object = response.getJSONObject()) != null) {
								facebookId = object.optLong("id", 0);
								
								// isNull is true for both a missing key and a JSON null, so each
								// text field comes out as "" rather than null once the response is
								// good.
								if (!object.isNull("first_name")) {									
									firstName = object.optString("first_name", "");
								} else {
									firstName = "";
								}
								
								if (!object.isNull("last_name")) {									
									lastName = object.optString("last_name", "");
								} else {
									lastName = "";
								}
								
								// The full name is not requested.
								name = "";
								
								if (!object.isNull("email")) {									
									email = object.optString("email", "");
								} else {
									email = "";
								}
								
								if (!object.isNull("gender")) {									
									gender = object.optString("gender", "");
								} else {
									gender = "";
								}
								
								// A bound missing from the nested object stays 0; for example,
								// {"min":21} gives ageMin 21 and ageMax 0.
								if (!object.isNull("age_range") && (object = object.optJSONObject("age_range")) != null) {
									ageMin = object.optInt("min", 0); 
									ageMax = object.optInt("max", 0); 
								}
							}
							onGetProfile(callbackId, facebookId, name, firstName, lastName, email, gender, ageMin, ageMax);
						}
					});
					Bundle parameters = new Bundle();
					// These are the same keys the callback reads.
					parameters.putString("fields", "id,first_name,last_name,gender,age_range,email");
					request.setParameters(parameters);
					request.executeAsync();
				} else {
					// A missing or expired token gives the same empty result as a failed request.
					onGetProfile(callbackId, 0, null, null, null, null, null, 0, 0);
				}
			}
		});
	}

	public static native void onGetProfile(long callbackId, long facebookId, String name, String firstName, String lastName, String email, String gender, int ageMin, int ageMax);
	public static native void onLogOut(long callbackId, @Error int error);
	public static native void onLogIn(long callbackId, long facebookId);
	public static native void onFullLogOut(long callbackId, @Error int error);

	public static void postRequest(long callbackId, String title, String message, String[] to, String filters, String exclude, long max) {
		// Requests are not supported.
	}

	public static void newsFeed(long callbackId, String link, String picture, String name, String caption, String description) {
		// News feed posts are not supported.
	}

	public static void getRequests(long callbackId) {		
		// Requests are not supported.
	}

	public static void deleteRequest(long callbackId, String requestKey) {
		// Requests are not supported.
	}

	public static native void onDeleteRequest(long callbackId, @Error int error);
	public static native void onGetRequests(long callbackId, String[] requestKeys, @Error int error);
	public static native void onNewsFeed(long callbackId, @Error int error);
	public static native void onPostRequest(long callbackId, @Error int error);
}
