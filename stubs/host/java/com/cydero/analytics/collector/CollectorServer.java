// Stand-in for the analytics collector (Settings.DEFAULT_ENDPOINT) and its A/B service
// (Settings.PUCK_ENDPOINT), which can't be had: a small HTTP server on 127.0.0.1 that tests point a Settings at.
package com.cydero.analytics.collector;

import android.util.Log;

import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.model.MessageDto;
import com.cydero.analytics.util.MsgPackUtil;
import com.cydero.analytics.util.PrimitiveDictionary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves, on a free port of 127.0.0.1:
 * <ul>
 * <li>{@code POST /register}: decodes the posted device properties (MessagePack map), issues a new
 * random token and answers a RegistrationResult {@code [token]};</li>
 * <li>{@code POST /event}: decodes the MessagePack batch (MessageDto); a batch whose token this
 * server issued is kept and answered 202 with a BaseResult {@code [true, nil]}, any other batch is
 * answered 400 with {@code [false, reason]};</li>
 * <li>{@code GET /enrollments/{deviceToken}} (RestPuckApi): the values set with
 * {@link #setEnrollmentValues} as JSON {@code {"enrollmentNames":{},"values":{...}}} with an
 * ETag, or 304 when If-None-Match names that ETag.</li>
 * </ul>
 * Both POST paths answer 401 without the api key header. Everything received is kept in lists
 * that tests read.
 */
public final class CollectorServer implements Closeable {
  private static final String TAG = "AnalyticsCollector";
  private static final String AUTH_HEADER = "x-cydero-titan-auth";
  private static final String MSGPACK = "application/x-msgpack";

  private final HttpServer server;
  private final MessagePack messagePack = new MessagePack();
  private final Map<String, PrimitiveDictionary> registrations =
      Collections.synchronizedMap(new LinkedHashMap<String, PrimitiveDictionary>());
  private final List<MessageDto> batches = new CopyOnWriteArrayList<MessageDto>();
  private final List<String> requests = new CopyOnWriteArrayList<String>();
  private volatile Map<String, String> enrollmentValues = new TreeMap<String, String>();
  private volatile boolean refuseEvents;

  private CollectorServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/register", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        register(exchange);
      }
    });
    server.createContext("/event", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        event(exchange);
      }
    });
    server.createContext("/enrollments/", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        enrollments(exchange);
      }
    });
  }

  /** Starts a server on a free loopback port. */
  public static CollectorServer start() throws IOException {
    CollectorServer collector = new CollectorServer();
    collector.server.start();
    Log.i(TAG, "listening on " + collector.url());
    return collector;
  }

  /** The base URL, for both Settings.endpoint() and Settings.abTestingEndpoint(). */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Issued tokens, in order, each with the device properties it was registered with. */
  public Map<String, PrimitiveDictionary> registrations() {
    synchronized (registrations) {
      return new LinkedHashMap<String, PrimitiveDictionary>(registrations);
    }
  }

  /** Accepted batches as received (events still compressed by the duplicates remover). */
  public List<MessageDto> batches() {
    return new ArrayList<MessageDto>(batches);
  }

  /**
   * The events of the accepted batches, in order, each expanded as the collector reads it: an event
   * without a name takes the name and properties of the event its duplicate index points to,
   * overlaid with its own properties.
   */
  public List<EventDto> events() {
    List<EventDto> events = new ArrayList<EventDto>();
    for (MessageDto batch : batches) {
      List<EventDto> list = batch.getEvents();
      for (int i = 0; i < list.size(); i++) {
        events.add(expand(list, i, 0));
      }
    }
    return events;
  }

  /** Every request answered, as "METHOD path -> status". */
  public List<String> requests() {
    return new ArrayList<String>(requests);
  }

  /** The A/B values the enrollments path answers from now on (none until set). */
  public void setEnrollmentValues(Map<String, String> values) {
    enrollmentValues = new TreeMap<String, String>(values);
  }

  /** While true, every batch is answered 503 with [false, reason] and not kept. */
  public void setRefuseEvents(boolean refuse) {
    refuseEvents = refuse;
  }

  @Override public void close() {
    server.stop(0);
  }

  private void register(HttpExchange exchange) throws IOException {
    if (!checkPost(exchange)) {
      return;
    }
    PrimitiveDictionary properties;
    try {
      properties = MsgPackUtil.deserialize(exchange.getRequestBody(), PrimitiveDictionary.class);
    } catch (IOException | RuntimeException e) {
      answerResult(exchange, 400, false, "Cannot read device properties: " + e);
      return;
    }
    String token = UUID.randomUUID().toString();
    registrations.put(token, properties);
    Log.i(TAG, "registered " + token + " " + properties);
    BufferPacker packer = messagePack.createBufferPacker();
    packer.writeArrayBegin(1);
    packer.write(token);
    packer.writeArrayEnd();
    answer(exchange, 200, MSGPACK, packer.toByteArray(), null);
  }

  private void event(HttpExchange exchange) throws IOException {
    if (!checkPost(exchange)) {
      return;
    }
    MessageDto batch;
    try {
      batch = MsgPackUtil.deserialize(exchange.getRequestBody(), MessageDto.class);
    } catch (IOException | RuntimeException e) {
      answerResult(exchange, 400, false, "Cannot read batch: " + e);
      return;
    }
    if (batch == null || batch.getDeviceToken() == null || !registrations.containsKey(batch.getDeviceToken())) {
      answerResult(exchange, 400, false, "Unknown device token");
      return;
    }
    if (refuseEvents) {
      answerResult(exchange, 503, false, "Refused");
      return;
    }
    batches.add(batch);
    Log.i(TAG, "batch " + batch);
    answerResult(exchange, 202, true, null);
  }

  private void enrollments(HttpExchange exchange) throws IOException {
    String json = enrollmentsJson(enrollmentValues);
    String etag = "\"" + sha1(json) + "\"";
    String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
    if (ifNoneMatch != null) {
      for (String tag : ifNoneMatch.split(",")) {
        if (tag.trim().replace("W/", "").equals(etag)) {
          answer(exchange, 304, null, null, etag);
          return;
        }
      }
    }
    answer(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8), etag);
  }

  private boolean checkPost(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      answer(exchange, 405, null, null, null);
      return false;
    }
    String apiKey = exchange.getRequestHeaders().getFirst(AUTH_HEADER);
    if (apiKey == null || apiKey.isEmpty()) {
      answerResult(exchange, 401, false, "Missing api key");
      return false;
    }
    return true;
  }

  /** A BaseResult: [success, error]. */
  private void answerResult(HttpExchange exchange, int status, boolean success, String error) throws IOException {
    BufferPacker packer = messagePack.createBufferPacker();
    packer.writeArrayBegin(2);
    packer.write(success);
    if (error == null) {
      packer.writeNil();
    } else {
      packer.write(error);
    }
    packer.writeArrayEnd();
    answer(exchange, status, MSGPACK, packer.toByteArray(), null);
  }

  private void answer(HttpExchange exchange, int status, String contentType, byte[] body, String etag) throws IOException {
    try {
      drain(exchange.getRequestBody());
      if (contentType != null) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
      }
      if (etag != null) {
        exchange.getResponseHeaders().set("ETag", etag);
      }
      exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
      if (body != null) {
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
    } finally {
      exchange.close();
    }
  }

  private static EventDto expand(List<EventDto> events, int index, int depth) {
    EventDto event = events.get(index);
    EventDto expanded = new EventDto();
    expanded.setTime(event.getTime());
    expanded.setPriority(event.getPriority());
    expanded.setEventType(event.getEventType());
    expanded.setName(event.getName());
    int base = event.getDuplicateIndex();
    if (event.getName() == null && base >= 0 && base < events.size() && base != index && depth < events.size()) {
      EventDto baseEvent = expand(events, base, depth + 1);
      expanded.setName(baseEvent.getName());
      expanded.getProperties().putAll(baseEvent.getProperties());
    }
    expanded.getProperties().putAll(event.getProperties());
    return expanded;
  }

  private static String enrollmentsJson(Map<String, String> values) {
    StringBuilder json = new StringBuilder("{\"enrollmentNames\":{},\"values\":{");
    boolean first = true;
    for (Map.Entry<String, String> entry : values.entrySet()) {
      if (!first) {
        json.append(',');
      }
      first = false;
      json.append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
    }
    return json.append("}}").toString();
  }

  private static String quote(String text) {
    if (text == null) {
      return "null";
    }
    StringBuilder quoted = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') {
        quoted.append('\\').append(c);
      } else if (c < 0x20) {
        quoted.append(String.format("\\u%04x", (int) c));
      } else {
        quoted.append(c);
      }
    }
    return quoted.append('"').toString();
  }

  private static String sha1(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        hex.append(String.format("%02x", digest[i]));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void drain(InputStream in) throws IOException {
    byte[] buffer = new byte[4096];
    while (in.read(buffer) != -1) {
      // discard what the handler did not read
    }
  }
}
