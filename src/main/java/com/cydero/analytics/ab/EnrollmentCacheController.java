/*
 * Keeps the latest enrollment response body in the data repository, stored under its ETag, with a
 * fixed key pointing at that ETag. cacheResponse writes a body and moves the pointer; the three
 * readers each treat the pointer as absent when no body is stored under it, so a stale pointer
 * behaves like an empty cache. AbTesting merges the map from getCachedValues into its values
 * whenever a fetch fails.
 */
package com.cydero.analytics.ab;

import android.text.TextUtils;

import com.cydero.analytics.DataRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import retrofit.converter.Converter;

class EnrollmentCacheController {

    private static final String LAST_ETAG_KEY = "LAST_ETAG";

    private final DataRepository repository;
    private final Converter converter;

    public EnrollmentCacheController(final DataRepository repository, final Converter converter) {
        this.repository = repository;
        this.converter = converter;
    }

    /**
     * Returns null both when no pointer is stored and when the body it points to has been cleared.
     */
    String getLastEtag() {
        String lastETag = repository.get(LAST_ETAG_KEY);
        if (lastETag != null) {
            if (!repository.has(lastETag)) {
                lastETag = null;
            }
        }
        return lastETag;
    }

    InputStream streamCache() throws IOException {
        String lastETag = repository.get(LAST_ETAG_KEY);
        if (lastETag != null) {
            if (!repository.has(lastETag)) {
                lastETag = null;
            }
        }

        String cachedResponse = null;
        if (lastETag != null) {
            cachedResponse = repository.get(lastETag);
        }
        return IoUtils.getStreamFrom(cachedResponse);
    }

    void cacheResponse(final InputStream input, final String lastETag) throws IOException {
        // Quotes are stripped, so a header value of "abc" is stored under the key abc.
        final String actualETag = lastETag.replaceAll("\"", "").trim();
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(input, "UTF-8");
            final String stringResponse = IoUtils.asString(reader);
            // An empty body leaves both the stored response and the pointer unchanged.
            if (!TextUtils.isEmpty(stringResponse)) {
                final String existingETag = repository.get(LAST_ETAG_KEY);
                if (existingETag != null) {
                    // The old body is cleared before the new one is written, so when the ETag is
                    // unchanged the fresh body survives.
                    if (repository.has(existingETag)) {
                        // Clear the previously cached response
                        repository.set(existingETag, (String) null);
                    }
                }
                repository.set(actualETag, stringResponse);
                repository.set(LAST_ETAG_KEY, actualETag);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    Map<String, String> getCachedValues() {
        String currentETag = repository.get(LAST_ETAG_KEY);
        if (currentETag != null) {
            if (!repository.has(currentETag)) {
                currentETag = null;
            }
        }

        String response = null;
        if (currentETag != null) {
            response = repository.get(currentETag);
        }

        // With no usable cache, a new empty map is returned rather than null.
        if (response == null) {
            return new HashMap<String, String>();
        } else {
            return JsonUtil.parseEnrollmentValues(response);
        }
    }

}
