/*
 * A fluent settings holder. The constructor fixes the context and the api key, each with* setter
 * overwrites one option, and the overridden accessors hand those values to whatever reads
 * Settings. Options that are not overridden here come from the base class unchanged.
 */
package com.cydero.analytics;

import android.content.Context;

import com.cydero.analytics.model.BuildType;

import java.io.File;

/**
 * Settings built from an api key and a few switches; everything else keeps the defaults of
 * {@link Settings}. The with* methods return this instance so they can be chained.
 */
public class SimpleSettings extends Settings {

    private final Context context;
    private final String apiKey;
    /**
     * Defaults: system events are not sent as custom events, install tracking is on, and the build
     * type is PRODUCTION.
     */
    private boolean sysAsCustomEvents = false;
    private boolean installTracking = true;
    /**
     * Stays null unless withLogger is called, and logger() then returns that null as it is.
     */
    private Logger logger;
    private BuildType buildType = BuildType.PRODUCTION;

    public SimpleSettings(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public SimpleSettings withSysAsCustomEvents(boolean sysAsCustomEvents) {
        this.sysAsCustomEvents = sysAsCustomEvents;
        return this;
    }

    public SimpleSettings withInstallTracking(boolean installTracking) {
        this.installTracking = installTracking;
        return this;
    }

    public SimpleSettings withLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public SimpleSettings withBuildType(BuildType buildType) {
        this.buildType = buildType;
        return this;
    }

    @Override
    public File bufferFolder() {
        // Always the default folder for the stored context, because no setter changes it.
        return Settings.getDefaultBufferFolder(context);
    }

    @Override
    public String apiKey() {
        return apiKey;
    }

    @Override
    public Logger logger() {
        return logger;
    }

    @Override
    public BuildType buildType() {
        return buildType;
    }

    @Override
    public boolean allowSysEventsAsCustomEvents() {
        return sysAsCustomEvents;
    }

    @Override
    public boolean installTrackingEnabled() {
        return installTracking;
    }
}
