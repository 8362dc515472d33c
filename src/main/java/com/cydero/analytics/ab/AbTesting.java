package com.cydero.analytics.ab;

import android.os.Looper;
import android.util.Log;

import com.cydero.analytics.Analytics;
import com.cydero.analytics.Settings;
import com.cydero.analytics.util.LogUtils;
import com.cydero.analytics.util.PrimitiveDictionary;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches A/B enrollment values over REST and keeps them in cachedValues, which getValue and
 * getValueOr read from.
 */
public class AbTesting {

    /**
     * Sent in place of the device token when Analytics has none yet, so the request still carries
     * a path value.
     */
    private static final String NO_DEVICE_TOKEN = "NO_DEVICE_TOKEN";

    private static AbTesting instance;

    private final EnrollmentCacheController cacheController;

    private final RestPuckApi restPuckApi;

    /**
     * Every fetch merges into this map. Keys are added or overwritten but never removed, and
     * callers receive this same map instance.
     */
    private final Map<String, String> cachedValues = new HashMap<String, String>();

    public AbTesting() {
        final Analytics analytics = Analytics.getInstance();
        final Settings settings = analytics.getSettings();
        final JsonConverter converter = new JsonConverter();
        cacheController = new EnrollmentCacheController(analytics.repository(), converter);
        // The client gets the fetch timeout and the same cache controller that the failure paths
        // below read stored values from.
        final ETagAwareClient client = new ETagAwareClient(settings.abTestingFetchTimeoutMillis(), cacheController);

        restPuckApi = new RestAdapter.Builder()
                .setEndpoint(settings.abTestingEndpoint())
                .setLogLevel(settings.verbose() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(final String message) {
                        LogUtils.log(message);
                    }
                })
                .setConverter(converter)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(final RequestFacade request) {
                        // The API key is read from settings on each request rather than once when
                        // the adapter is built.
                        request.addHeader("Authorization", "ApiKey " + settings.apiKey());
                    }
                })
                .setClient(client)
                .build()
                .create(RestPuckApi.class);
    }

    /**
     * Before Analytics is initialized, each call returns a new stub that is never stored in
     * instance, so a call after initialization still gets the real object.
     */
    public static synchronized AbTesting getInstance() {
        if (!Analytics.isInitialized()) {
            Log.e("AbTesting", "Analytics not initialized prior to invocation of AbTesting");
            return new AbTesting() {

                @Override
                public String getValueOr(final String key, final String defaultValue) {
                    return defaultValue;
                }

                @Override
                public String getValue(String key) {
                    return null;
                }

                @Override
                public Map<String, String> getEnrollmentsValues() throws AbTestingException {
                    return new HashMap<String, String>();
                }

                @Override
                public void getEnrollmentsValues(final AbTestValuesListener abTestListener) {
                    abTestListener.onError("Not initialized!");
                }
            };
        }

        if (instance == null) {
            instance = new AbTesting();
        }
        return instance;
    }

    /**
     * Gets all enrollment values
     *
     * @return map of enrollment values
     * @throws com.cydero.analytics.ab.AbTestingException when something goes wrong
     */
    public Map<String, String> getEnrollmentsValues() throws AbTestingException {
        // This blocks on the network request, so it is rejected on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getEnrollmentsValues() "
                    + "cannot be called from the main thread. Use getEnrollmentsValues(AbTestValuesListener) instead.");
        }

        final String deviceToken = Analytics.getInstance().getDeviceToken();
        final String actualDeviceToken = deviceToken == null ? NO_DEVICE_TOKEN : deviceToken;
        try {
            final EnrollmentResponse response = restPuckApi.enrollments(actualDeviceToken);
            // Before throwing, the values from the last stored response are merged in, so getValue
            // can still serve them after this failure.
            if (response.values == null) {
                cachedValues.putAll(cacheController.getCachedValues());
                throw new AbTestingException("Response was null");
            }
            cachedValues.putAll(primitiveDictionaryToMap(response.values));
            // This is the live shared map; later fetches change it in place.
            return cachedValues;
        } catch (Exception e) {
            // Every failure merges in the stored values and leaves here as an AbTestingException,
            // including the one thrown above, which gets wrapped again.
            cachedValues.putAll(cacheController.getCachedValues());
            throw new AbTestingException(e);
        }
    }


    /**
     * Gets all enrollment values asynchronously
     *
     * @param abTestValuesListener {@link AbTestValuesListener} to get notified when the values arrive or an error occurs
     */
    public void getEnrollmentsValues(final AbTestValuesListener abTestValuesListener) {
        Callback<EnrollmentResponse> callback = new Callback<EnrollmentResponse>() {
            @Override
            public void success(final EnrollmentResponse abTestingResponse, final Response response) {
                final PrimitiveDictionary values = abTestingResponse.values;
                if (values == null) {
                    abTestValuesListener.onError("Response was null");
                } else {
                    cachedValues.putAll(primitiveDictionaryToMap(values));
                    abTestValuesListener.onValuesReceived(cachedValues);
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                // The message comes from the cause first, then the error itself, then "Unknown
                // error", so the listener never gets null.
                String message = null;
                if (error != null) {
                    final Throwable cause = error.getCause();
                    if (cause != null && cause.getMessage() != null) {
                        message = cause.getMessage();
                    } else if (error.getMessage() != null) {
                        message = error.getMessage();
                    }
                }
                if (message == null) {
                    message = "Unknown error";
                }
                // The stored values are merged before the listener runs, so reads made inside
                // onError see them.
                cachedValues.putAll(cacheController.getCachedValues());
                abTestValuesListener.onError(message);
            }
        };

        final String deviceToken = Analytics.getInstance().getDeviceToken();
        final String actualDeviceToken = deviceToken == null ? NO_DEVICE_TOKEN : deviceToken;
        restPuckApi.enrollments(actualDeviceToken, callback);
    }

    /**
     * Gets value saved under given {@code key}. If not found will return {@code defaultValue}.
     *
     * @param key          value key
     * @param defaultValue default value to return if the value under {@code key} does not exist
     * @return either the actual value or {@code defaultValue}
     */
    public String getValueOr(String key, String defaultValue) {
        // containsKey is used so that a key stored with a null value returns null instead of
        // defaultValue.
        if (cachedValues.containsKey(key)) {
            return cachedValues.get(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns a value for the given key, may be {@code null}.
     * User must check returned value whether it's null or not.
     *
     * @param key the key
     * @return the value
     */
    public String getValue(String key) {
        return getValueOr(key, null);
    }

    /**
     * Each value is turned into a String with getString, whatever its primitive type.
     */
    private Map<String, String> primitiveDictionaryToMap(final PrimitiveDictionary values) {
        final HashMap<String, String> actualMap = new HashMap<String, String>();
        for (String key : values.keySet()) {
            actualMap.put(key, values.getString(key));
        }
        return actualMap;
    }

}
