// Stand-in for the Facebook SDK's GraphRequest: answers on the main looper for the user signed in on the
// device: "me" with the profile fields asked for, DELETE "me/permissions" with success; an expired token
// or one whose user is gone gets error 190 (LOGIN_RECOVERABLE).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static FacebookRequestError nextError;

    private final AccessToken accessToken;
    private final String graphPath;
    private final boolean delete;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback)
    {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.delete = delete;
        this.callback = callback;
    }

    /** Test hook: the next request is answered with this Graph error (code and sub-code). */
    public static void failNext(int errorCode, int subErrorCode)
    {
        nextError = new FacebookRequestError(errorCode, subErrorCode, "Test error");
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback)
    {
        return new GraphRequest(accessToken, "me", false, new Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback)
    {
        return new GraphRequest(accessToken, id, true, callback);
    }

    public void setParameters(Bundle parameters)
    {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                GraphResponse response = execute();
                Log.d(AccessToken.TAG, (delete ? "DELETE " : "GET ") + graphPath + " -> " + response);
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Answered without any network call, unlike the Facebook SDK, which sends the request to the
     * Graph API and returns the server's answer.
     */
    private GraphResponse execute()
    {
        FacebookRequestError error = nextError;
        nextError = null;
        if (error != null)
            return new GraphResponse(null, error);
        if (accessToken == null || !accessToken.isValidForGraph())
            return new GraphResponse(null, new FacebookRequestError(190, 0, "Error validating access token"));
        try
        {
            if (delete && graphPath.equals("me/permissions"))
                return new GraphResponse(new JSONObject().put("success", true), null);
            if (!delete && graphPath.equals("me"))
                return new GraphResponse(me(), null);
        }
        catch (JSONException e)
        {
            return new GraphResponse(null, new FacebookRequestError(1, 0, e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError(100, 0, "Unsupported request: " + graphPath));
    }

    /** The signed-in user's id and the profile fields named in the "fields" parameter (id and name without one). */
    private JSONObject me() throws JSONException
    {
        JSONObject profile = AccessToken.signedInProfile;
        String fields = parameters.getString("fields", "id,name");
        JSONObject result = new JSONObject();
        for (String field : fields.split(","))
        {
            field = field.trim();
            if (field.equals("id"))
                result.put("id", accessToken.getUserId());
            else if (profile.has(field))
                result.put(field, profile.get(field));
        }
        return result;
    }
}
