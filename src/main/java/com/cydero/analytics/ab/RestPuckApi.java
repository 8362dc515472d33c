/*
 * Retrofit interface for the A/B service, offering the same request both as a blocking call and as
 * a call with a callback.
 */
package com.cydero.analytics.ab;

import com.cydero.analytics.util.FakeAnnotation;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * The A/B service: the enrollments of a device, named by its device token, answered as JSON.
 */
interface RestPuckApi {

    /**
     * Both methods share this template, and the deviceToken parameter fills the placeholder: the
     * token abc, for example, gives /enrollments/abc.
     */
    String ENROLLMENTS_PATH = "/enrollments/{deviceToken}";

    /**
     * Synchronous call that blocks until the response is parsed.
     */
    @GET(ENROLLMENTS_PATH)
    EnrollmentResponse enrollments(@Path("deviceToken") String deviceToken);

    /**
     * Asynchronous form; the callback runs on the main thread.
     */
    @GET(ENROLLMENTS_PATH)
    void enrollments(
            @Path("deviceToken") String deviceToken,
            @FakeAnnotation Callback<EnrollmentResponse> callback
    );
}
