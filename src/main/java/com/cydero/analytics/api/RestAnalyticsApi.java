/*
 * Retrofit interface for the analytics server. The event call returns its BaseResult directly and
 * blocks, while register returns void and hands its RegistrationResult to the trailing callback.
 * AnalyticsApiImpl uses UNAUTHORIZED_STATUS to spot a rejected API key.
 */
package com.cydero.analytics.api;

import com.cydero.analytics.model.BaseResult;
import com.cydero.analytics.model.MessageDto;
import com.cydero.analytics.model.RegistrationResult;
import com.cydero.analytics.util.FakeAnnotation;
import com.cydero.analytics.util.PrimitiveDictionary;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

/**
 * Both calls send the API key in the x-cydero-titan-auth header.
 */
interface RestAnalyticsApi {

    String API_AUTHORIZATION_HEADER_KEY = "x-cydero-titan-auth";

    int ACCEPTED_STATUS = 202;

    int UNAUTHORIZED_STATUS = 401;

    @POST("/event")
    BaseResult event(
            @Header(API_AUTHORIZATION_HEADER_KEY) String authHeader,
            @Body MessageDto messageDto
    );

    /**
     * The properties dictionary is the request body, serialized by the adapter's converter.
     */
    @POST("/register")
    void register(
            @Header(API_AUTHORIZATION_HEADER_KEY) String authHeader,
            @Body PrimitiveDictionary properties,
            @FakeAnnotation Callback<RegistrationResult> callback
    );

}
