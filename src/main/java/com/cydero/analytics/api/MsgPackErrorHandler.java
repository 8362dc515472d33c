/*
 * Turns each failed retrofit call into one log line and returns the RetrofitError it was given.
 * With no HTTP response, the line holds the URL and the error message. With a response, it holds
 * the status and the best reason available.
 */
package com.cydero.analytics.api;

import com.cydero.analytics.model.BaseResult;
import com.cydero.analytics.util.LogUtils;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs a failed call, with the reason the collector gave in its MessagePack body when there is
 * one, and hands the same error on, so callers still see the HTTP response and its status.
 */
public class MsgPackErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(final RetrofitError cause) {
        final Response response = cause.getResponse();
        // A null response means no HTTP answer arrived, for example on a network failure, so there
        // is no status or body to report.
        if (response == null) {
            LogUtils.log("Request to %s failed: %s", cause.getUrl(), cause.getMessage());
        } else {
            String reason = null;
            if (response.getBody() != null) {
                try {
                    // getBodyAs converts the body with the adapter's converter into the
                    // collector's answer type, and only its error text is kept.
                    final BaseResult result = (BaseResult) cause.getBodyAs(BaseResult.class);
                    reason = result == null ? null : result.getError();
                } catch (RuntimeException e) {
                    // The body was not a MessagePack answer; the status is all there is.
                }
            }
            // The collector's reason wins over the HTTP reason phrase: status 400 with error "bad
            // key" logs "failed with status 400: bad key".
            LogUtils.log("Request to %s failed with status %d: %s", cause.getUrl(), response.getStatus(),
                    reason != null ? reason : response.getReason());
        }
        return cause;
    }
}
