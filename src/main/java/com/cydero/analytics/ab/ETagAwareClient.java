/*
 * Extends Retrofit's URLConnection client around a cache kept by EnrollmentCacheController.
 * execute reads the last tag from the controller, sends a tagged copy of the request through the
 * parent client, and then either stores a fresh body with its new tag or replays the stored body.
 * Replays are built as 200 responses, so the converter handles them like fresh answers.
 */
package com.cydero.analytics.ab;

import com.cydero.analytics.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * HTTP client for the A/B service. It connects and reads within the given timeout, sends the ETag
 * of the cached response as If-None-Match, caches a fresh body that comes with an ETag, and
 * answers with the cached body (as a 200) when the service says 304 Not Modified or when the
 * request fails and a body is cached.
 */
class ETagAwareClient extends UrlConnectionClient {

    private static final String IF_NONE_MATCH = "If-None-Match";
    private static final String ETAG = "ETag";
    /**
     * A replayed body has no headers of its own, so it is labelled as JSON in the library's
     * default charset.
     */
    private static final String CACHED_MIME_TYPE = "application/json; charset=" + IoUtils.DEFAULT_CHARSET;

    private final int timeoutMillis;
    private final EnrollmentCacheController cacheController;

    ETagAwareClient(final int timeoutMillis, final EnrollmentCacheController cacheController) {
        this.timeoutMillis = timeoutMillis;
        this.cacheController = cacheController;
    }

    @Override
    protected HttpURLConnection openConnection(final Request request) throws IOException {
        final HttpURLConnection connection = super.openConnection(request);
        // Both timeouts use the same value, so a slow connect and a slow read each get the whole
        // budget.
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        return connection;
    }

    @Override
    public Response execute(final Request request) throws IOException {
        final String lastETag = cacheController.getLastEtag();
        // The headers are copied into a new list and a new Request is built, so the caller's
        // request is left unchanged.
        final List<Header> headers = new ArrayList<Header>(request.getHeaders());
        if (lastETag != null) {
            // The cache keeps the tag without its quotes.
            headers.add(new Header(IF_NONE_MATCH, "\"" + lastETag + "\""));
        }
        final Request taggedRequest = new Request(request.getMethod(), request.getUrl(), headers, request.getBody());

        final Response response;
        try {
            response = super.execute(taggedRequest);
        } catch (IOException e) {
            // The cache fallback is used only when a tag was stored; otherwise the IOException
            // reaches the caller.
            if (lastETag == null) {
                throw e;
            }
            LogUtils.logException(e, "A/B request failed, answering from the cache");
            return cachedResponse(request.getUrl(), "OK (cached, request failed)");
        }

        // A 304 response has no body, so the stored body is read back and presented as a 200.
        if (response.getStatus() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return cachedResponse(request.getUrl(), "OK (not modified)");
        }

        // Header names are matched regardless of case, so "etag" or "ETAG" count too.
        final String newETag = headerValue(response, ETAG);
        final TypedInput body = response.getBody();
        // Caching needs all four conditions. A 2xx without an ETag, or any status outside 2xx,
        // leaves the cache as it was.
        if (response.getStatus() >= 200 && response.getStatus() < 300 && newETag != null && body != null) {
            // The body is read once: a copy goes to the cache, the bytes go on to the converter.
            final byte[] bytes = readAll(body.in());
            cacheController.cacheResponse(new ByteArrayInputStream(bytes), newETag);
            // Keeps the status, reason and headers and replaces only the body with the buffered
            // bytes, because the original stream has already been read to the end.
            return new Response(response.getUrl(), response.getStatus(), response.getReason(), response.getHeaders(),
                    new TypedByteArray(body.mimeType(), bytes));
        }
        // Error statuses other than 304 pass through unchanged, even when a cached body exists.
        return response;
    }

    private Response cachedResponse(final String url, final String reason) throws IOException {
        // Reads the whole cache stream into memory and closes it; the synthetic response carries
        // no headers.
        final byte[] bytes = readAll(cacheController.streamCache());
        return new Response(url, HttpURLConnection.HTTP_OK, reason, new ArrayList<Header>(),
                new TypedByteArray(CACHED_MIME_TYPE, bytes));
    }

    private static String headerValue(final Response response, final String name) {
        for (Header header : response.getHeaders()) {
            // Headers with a null name are skipped before the comparison.
            if (header.getName() != null && header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Copies the stream in 4096-byte chunks until it ends. The finally block closes the stream
     * even when a read fails, so callers hand over ownership of the stream they pass in.
     */
    private static byte[] readAll(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
