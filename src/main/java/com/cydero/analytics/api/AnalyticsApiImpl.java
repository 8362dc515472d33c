/*
 * Sends analytics traffic through a Retrofit client that speaks MessagePack, adding its own Accept
 * and strict-mode headers to every request. Device registration runs asynchronously and reports
 * through the DeviceTokenListener, while an event batch is sent synchronously and reduced to a
 * boolean. Both paths log exceptions instead of letting them reach the caller, and both pass the
 * API key from Settings as the auth header.
 */
package com.cydero.analytics.api;

import com.cydero.analytics.DeviceTokenListener;
import com.cydero.analytics.PropertiesProvider;
import com.cydero.analytics.Settings;
import com.cydero.analytics.model.BaseResult;
import com.cydero.analytics.model.BuildType;
import com.cydero.analytics.model.MessageDto;
import com.cydero.analytics.model.RegistrationResult;
import com.cydero.analytics.util.LogUtils;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class AnalyticsApiImpl implements AnalyticsApi {

    private final RestAnalyticsApi restAnalyticsApi;
    private final PropertiesProvider propertiesProvider;
    private final Settings settings;

    public AnalyticsApiImpl(final Settings settings, final PropertiesProvider propertiesProvider) {
        this.settings = settings;
        this.propertiesProvider = propertiesProvider;
        restAnalyticsApi = new RestAdapter.Builder()
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(final RequestFacade request) {
                        // Making sure to use MessagePack Accept header on all calls
                        request.addHeader("Accept", "application/x-msgpack");
                        // Strict mode is requested from the server for every build type except
                        // PRODUCTION.
                        if (settings.buildType() != BuildType.PRODUCTION) {
                            request.addHeader("X-Titan-Strict-Mode", "true");
                        }
                    }
                }) // add headers
                .setConverter(new MsgPackConverter())
                .setErrorHandler(new MsgPackErrorHandler())
                .setEndpoint(settings.endpoint())
                .setLogLevel(settings.verbose() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(final String message) {
                        LogUtils.log(message);
                    }
                })
                .build()
                .create(RestAnalyticsApi.class);
    }

    @Override
    public void registerDevice(final DeviceTokenListener registrationListener) {
        // Translates Retrofit's outcome into listener calls: the token on success, a Throwable on
        // failure.
        final Callback<RegistrationResult> callback = new Callback<RegistrationResult>() {
            @Override
            public void success(final RegistrationResult registrationResult, final Response response) {
                registrationListener.onDeviceTokenRetrieved(registrationResult.getToken());
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                // With no error object, the listener still gets a non-null Throwable.
                if (retrofitError == null) {
                    registrationListener.onDeviceTokenFailed(new Throwable("Unknown"));
                } else {
                    // Retrofit gives no response when the request never got an HTTP answer, such
                    // as a network failure.
                    final Response response = retrofitError.getResponse();
                    if (response == null) {
                        registrationListener.onDeviceTokenFailed(new Throwable("Response was null"));
                    } else {
                        final int status = response.getStatus();
                        // A 401 status only adds a hint about the API key; the listener is
                        // notified the same way for every status.
                        logUnauthorizedResponse(status);
                        registrationListener.onDeviceTokenFailed(retrofitError.getCause());
                    }
                }
            }
        };

        // Exceptions thrown while starting the call are only logged, so in that case the listener
        // is never notified.
        try { // log all exceptions here
            restAnalyticsApi.register(settings.apiKey(), propertiesProvider.getProperties(), callback);
        } catch (Exception e) {
            LogUtils.logException(e, "Failed to register device");
        }
    }

    @Override
    public boolean sendEventsBatch(final MessageDto messageDto) {
        try {
            // This blocks the calling thread until the server answers.
            final BaseResult serverResponse = restAnalyticsApi.event(settings.apiKey(), messageDto);
            // A reply that reports failure returns false, the same as a thrown exception, so
            // callers cannot tell the two apart.
            if (!serverResponse.isSuccess()) {
                LogUtils.log("Failed to send batch: %s", serverResponse.getError());
                // Outside PRODUCTION builds the server's error is also shown through the visible
                // log.
                if (settings.buildType() != BuildType.PRODUCTION) {
                    LogUtils.visibleLog("Encountered error: %s", serverResponse.getError());
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception, including a RetrofitError from transport or from the error handler,
            // is logged and turned into false.
            LogUtils.logException(e, "Failed to send batch of events");
            return false;
        }
    }

    /**
     * Only status 401 produces a log line; other statuses are ignored here.
     */
    private void logUnauthorizedResponse(final int status) {
        if (status == RestAnalyticsApi.UNAUTHORIZED_STATUS) {
            LogUtils.log("Unauthorized request. Are you using a valid API key?");
        }
    }

}
