// Stand-in for the DeltaDNA SDK's DDNA: keeps the configuration, sessions, registration id, recorded events
// and engagement requests; no engage server, so engagements are answered with "{}" (no image message).
package com.deltadna.android.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.deltadna.android.sdk.helpers.Settings;
import com.deltadna.android.sdk.listeners.EngageListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DDNA
{
    static final String TAG = "DeltaDNA";

    private static DDNA instance;

    public final Configuration configuration;
    public boolean started;
    public String userId;
    public String sessionId;
    public String registrationId;
    /** Every recorded event, transactions included, in order. */
    public final List<Event> events = new ArrayList<>();
    public final List<Engagement> engagements = new ArrayList<>();
    private String engageResponse = "{}";

    private DDNA(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public static DDNA initialise(Configuration configuration)
    {
        instance = new DDNA(configuration);
        Log.i(TAG, "initialise: environment " + configuration.environmentKey + ", collect " + configuration.collectUrl
                + ", engage " + configuration.engageUrl + ", client version " + configuration.clientVersion
                + ", platform " + configuration.platform);
        return instance;
    }

    public static DDNA instance()
    {
        if (instance == null) {
            throw new IllegalStateException("DDNA has not been initialised");
        }
        return instance;
    }

    public Settings getSettings()
    {
        return configuration.settings;
    }

    public void startSdk(String userId)
    {
        this.userId = userId;
        started = true;
        sessionId = UUID.randomUUID().toString();
        Log.i(TAG, "startSdk: user " + userId + ", session " + sessionId);
    }

    public void stopSdk()
    {
        started = false;
        Log.i(TAG, "stopSdk");
    }

    public void newSession()
    {
        sessionId = UUID.randomUUID().toString();
        Log.i(TAG, "newSession: " + sessionId);
    }

    public EventAction recordEvent(Event event)
    {
        // Kept in memory and logged only; nothing is sent to the collect URL, whereas the real SDK
        // queues events for upload.
        events.add(event);
        Log.i(TAG, "recordEvent: " + event);
        return new EventAction(event);
    }

    public void requestEngagement(final Engagement engagement, final EngageListener<Engagement> listener)
    {
        engagements.add(engagement);
        Log.i(TAG, "requestEngagement: " + engagement.decisionPoint + " " + engagement.params);
        // The canned answer is fixed at request time, so setEngageResponse affects only later
        // requests; the engage URL is never contacted and the answer arrives on the next
        // main-looper turn.
        final String response = engageResponse;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    engagement.json = new JSONObject(response);
                } catch (JSONException e) {
                    listener.onError(e);
                    return;
                }
                Log.i(TAG, "engagement " + engagement.decisionPoint + " answered: " + response);
                listener.onCompleted(engagement);
            }
        });
    }

    public void setRegistrationId(String registrationId)
    {
        this.registrationId = registrationId;
        Log.i(TAG, "setRegistrationId: " + registrationId);
    }

    public String getRegistrationId()
    {
        return registrationId;
    }

    /** Test hook: the JSON later engagements are answered with ("{}" by default, no image message). */
    public void setEngageResponse(JSONObject response)
    {
        engageResponse = response.toString();
    }

    public static class Configuration
    {
        public final Application application;
        public final String environmentKey;
        public final String collectUrl;
        public final String engageUrl;
        public String clientVersion;
        public String platform;
        public final Settings settings = new Settings();

        public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl)
        {
            this.application = application;
            this.environmentKey = environmentKey;
            this.collectUrl = collectUrl;
            this.engageUrl = engageUrl;
        }

        public Configuration clientVersion(String clientVersion)
        {
            this.clientVersion = clientVersion;
            return this;
        }

        public Configuration platform(String platform)
        {
            this.platform = platform;
            return this;
        }

        public Configuration withSettings(SettingsModifier modifier)
        {
            modifier.modify(settings);
            return this;
        }
    }

    public interface SettingsModifier
    {
        void modify(Settings settings);
    }
}
