package com.cydero.analytics;

import android.content.Context;

import com.cydero.analytics.model.BuildType;
import com.cydero.analytics.util.LogUtils;

import java.io.File;

/**
 * Library Settings object.
 * All Analytics SDK Settings, default values and defaults validation live here.
 */
public abstract class Settings {

    /**
     * Default Analytics endpoint
     */
    public static final String DEFAULT_ENDPOINT = "https://collector.analytics.example";
    /**
     * Value returned by abTestingEndpoint() unless overridden.
     */
    public static final String PUCK_ENDPOINT = "https://puck.analytics.example/v1";

    /**
     * Default internal buffer folder name
     */
    public static final String DEFAULT_BUFFER_DIR = "analytics";

    /**
     * Hard-maximum api payload size.
     */
    public static final long DEFAULT_MAX_BATCH_SIZE_IN_BYTES = 30 * 1024L;

    /**
     * Maximum buffer limit: 50K
     */
    public static final int DEFAULT_MAX_CACHE_SIZE_IN_BYTES = 50 * 1024;

    /**
     * Timeout for retrieval of the value for new AB testing setups
     */
    public static final int DEFAULT_AB_TESTING_TIMEOUT_MILLIS = 5 * 1000;

    /**
     * Lowest supported buffer limit: 10K.
     */
    public static final int MIN_BUFFER_LIMIT = 10 * 1024;

    /**
     * Amount of retries if flush fails due to the network issues
     */
    public static final int DEFAULT_FLUSH_RETRIES = 5;

    /**
     * Max flush intents allowed
     */
    public static final int MAX_FLUSH_RETRIES = 10;

    /**
     * Default flush interval: 120 sec
     */
    public static final long DEFAULT_FLUSH_INTERVAL = 2 * 60 * 1000L;

    /**
     * Smallest flush interval allowed: 30sec
     */
    public static final long MIN_FLUSH_INTERVAL = 30 * 1000L;

    /**
     * Size of json message configurations
     */
    public static final int MESSAGE_SIZE = 84;

    /**
     * getDir creates the folder if needed and keeps it private to the app.
     */
    static File getDefaultBufferFolder(Context context) {
        return context.getDir(DEFAULT_BUFFER_DIR, Context.MODE_PRIVATE);
    }

    /**
     * The maximum log buffer size
     */
    public long maxCacheSizeInBytes() {
        return DEFAULT_MAX_CACHE_SIZE_IN_BYTES;
    }

    /**
     * The maximum allowed log entry size
     */
    public long maxBatchSizeInBytes() {
        return DEFAULT_MAX_BATCH_SIZE_IN_BYTES;
    }

    public boolean verbose() {
        return false;
    }

    /**
     * Try to sync cache every 2 minutes by default.
     */
    public long flushInterval() {
        return DEFAULT_FLUSH_INTERVAL;
    }

    /**
     * Optional - internal diagnostic messages log. If not to be used - implement {@link Logger} and log messages to required destination.
     */
    public Logger logger() {
        return null;
    }

    /**
     * Local folder to keep events data until successfully synced with backend.
     * Default folder name = "analytics"
     * If you would like to have per-user sessions approach or prefer multiple buffer folders to poll it into separate
     * backend endpoints you can provide folder per user.
     */
    public abstract File bufferFolder();

    /**
     * The value is required for the API authorization
     */
    public abstract String apiKey();

    /**
     * Analytics backend endpoint
     */
    public String endpoint() {
        return DEFAULT_ENDPOINT;
    }

    /**
     * Puck API endpoint for remote storage
     */
    public String abTestingEndpoint() {
        return PUCK_ENDPOINT;
    }

    /**
     * Timeout in milliseconds; the default is 5000.
     */
    public int abTestingFetchTimeoutMillis() {
        return DEFAULT_AB_TESTING_TIMEOUT_MILLIS;
    }

    /**
     * Build type for the current core. Default build type is {@link BuildType#PRODUCTION}.
     */
    public BuildType buildType() {
        return BuildType.PRODUCTION;
    }

    /**
     * Amount of flush intents that will restore requests when failed due to networks issues.
     */
    public int flushRetriesIntents() {
        return DEFAULT_FLUSH_RETRIES;
    }

    /**
     * @return if system event names are allowed to be sent as a regular custom events
     */
    public boolean allowSysEventsAsCustomEvents() {
        return false;
    }

    /**
     * @return if 'install' event is allowed to be tracked automatically
     */
    public boolean installTrackingEnabled() {
        return true;
    }

    /**
     * @return validated max cache size or default value
     */
    final long getMaxCacheSizeInBytes() {
        // These getters are final, so a subclass cannot bypass the bounds. Only a lower bound
        // applies here: values under 10240 become 10240, and larger ones pass unchanged. The
        // default is 51200.
        long size = maxCacheSizeInBytes();
        if (size < MIN_BUFFER_LIMIT) {
            LogUtils.logException(new Throwable("Provided max buffer " + size + " is less than minimum allowed: " + MIN_BUFFER_LIMIT));
            return MIN_BUFFER_LIMIT;
        }
        return size;
    }

    /**
     * @return validated max batch size or default value
     */
    final long getMaxBatchSizeInBytes() {
        // The result is reduced by MESSAGE_SIZE to leave room for the batch wrapper. The default
        // 30720 gives 30636. Negative or over-limit values also give 30636, and 20480 gives 20396.
        long size = maxBatchSizeInBytes();
        if (size < 0) {
            LogUtils.logException(new Throwable("Provided max batch size " + size + " is non-sense"));
            return (DEFAULT_MAX_BATCH_SIZE_IN_BYTES - MESSAGE_SIZE);
        } else if (size > DEFAULT_MAX_BATCH_SIZE_IN_BYTES) {
            LogUtils.logException(new Throwable("Provided max batch size " + size + " is greater than maximum allowed: " + DEFAULT_MAX_BATCH_SIZE_IN_BYTES));
            return (DEFAULT_MAX_BATCH_SIZE_IN_BYTES - MESSAGE_SIZE);
        } else {
            // Removing the meta info required for the events array from log size
            return size - MESSAGE_SIZE;
        }
    }

    /**
     * @return validated max flush retries or default value
     */
    final int getMaxFlushRetries() {
        // Only the upper cap of 10 applies. Any smaller value passes unchanged.
        int maxFlushRetries = flushRetriesIntents();
        if (maxFlushRetries > MAX_FLUSH_RETRIES) {
            LogUtils.logException(new Throwable("Provided flush retries " + maxFlushRetries + " is more than maximum allowed: " + MAX_FLUSH_RETRIES));
            return MAX_FLUSH_RETRIES;
        }
        return maxFlushRetries;
    }

    /**
     * @return validated min flush interval or default value
     */
    final long getFlushInterval() {
        // Intervals under 30000 ms are raised to 30000. The default is 120000.
        long flushInterval = flushInterval();
        if (flushInterval < MIN_FLUSH_INTERVAL) {
            LogUtils.logException(new Throwable("Provided flush retries " + flushInterval + " is less than minimum allowed: " + MIN_FLUSH_INTERVAL));
            return MIN_FLUSH_INTERVAL;
        }
        return flushInterval;
    }

    final BuildType getBuildType() {
        BuildType buildType = buildType();
        // A null from buildType() falls back to PRODUCTION.
        return (buildType != null) ? buildType : BuildType.PRODUCTION;
    }

}
