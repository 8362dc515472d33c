/*
 * Owns the event queues and the loop that sends them. internalInit creates the session id and one
 * queue per priority. internalQueue appends an event and trims all queues to the cache limit.
 * internalFlush keeps building batches across the non-empty queues, wraps each in a message with
 * the token, session and sequence number, and takes a batch off the queues only after it is
 * accepted.
 */
package com.cydero.analytics;

import com.cydero.analytics.api.AnalyticsApi;
import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.model.EventPriority;
import com.cydero.analytics.model.MessageDto;
import com.cydero.analytics.queue.InMemoryObjectQueue;
import com.cydero.analytics.queue.ObjectQueue;
import com.cydero.analytics.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Does the work of {@link AsyncEventsController} on the calling thread. Not thread safe: the async
 * controller calls it from its one handler thread only, and internalInit must run first.
 */
class SyncEventsController {
  private final Settings settings;
  private final DeviceTokenProvider deviceTokenProvider;
  private final AnalyticsApi api;
  private final DeviceStatus deviceStatus;
  private final SequenceCounter sequenceCounter;
  /**
   * Applied to each batch after the iterator has chosen it, so the batch size limit is checked
   * against the uncompressed events.
   */
  private final EventsDuplicatesRemover duplicatesRemover = new EventsDuplicatesRemoverImpl();

  /**
   * One queue per priority; priorities holds them highest first, which is the order they are read.
   */
  private final Map<EventPriority, ObjectQueue<EventDto>> queues =
      new HashMap<EventPriority, ObjectQueue<EventDto>>();
  /**
   * Stays null, and the queue map stays empty, until internalInit runs; every other method relies
   * on init having run first.
   */
  private EventPriority[] priorities;
  /**
   * Sent with every batch of this controller's lifetime.
   */
  private String session;

  SyncEventsController(Settings settings, DeviceTokenProvider deviceTokenProvider, AnalyticsApi api,
                       DeviceStatus deviceStatus, SequenceCounter sequenceCounter) {
    this.settings = settings;
    this.deviceTokenProvider = deviceTokenProvider;
    this.api = api;
    this.deviceStatus = deviceStatus;
    this.sequenceCounter = sequenceCounter;
  }

  void internalInit() {
    // A new random id on each init, so a new controller starts a new session while the persisted
    // sequence counter keeps counting.
    session = UUID.randomUUID().toString();
    priorities = EventPriority.values().clone();
    Arrays.sort(priorities, new Comparator<EventPriority>() {
      @Override public int compare(EventPriority a, EventPriority b) {
        // Sorts in descending order of value: priorities with values 0, 1 and 2, for example, end
        // up ordered 2, 1, 0.
        return b.getValue() - a.getValue();
      }
    });
    for (EventPriority priority : priorities) {
      queues.put(priority, new InMemoryObjectQueue<EventDto>());
    }
  }

  /**
   * Adds the event to its priority's queue (MEDIUM when it has none), then drops the oldest events,
   * whatever their priority, until all queues fit in the cache size together.
   */
  void internalQueue(EventDto eventDto) {
    EventPriority priority = eventDto.getPriority();
    // Events without a priority share the MEDIUM queue.
    ObjectQueue<EventDto> queue = queues.get(priority != null ? priority : EventPriority.MEDIUM);
    try {
      queue.add(eventDto);
      long maxCacheSize = settings.getMaxCacheSizeInBytes();
      // The limit covers all queues together. One add can cause several drops, and if the new
      // event alone is over the limit, it too is eventually dropped once it is the oldest head
      // left.
      while (cacheSizeInBytes() > maxCacheSize) {
        ObjectQueue<EventDto> oldest = queueWithOldestHead();
        // When no queue holds an event there is nothing left to drop, so the loop stops instead of
        // spinning.
        if (oldest == null) {
          break;
        }
        LogUtils.log("Event cache is over %d bytes, dropping its oldest event", maxCacheSize);
        // Events are dropped by age, not by priority, so a high-priority event that is older than
        // all the others goes first.
        oldest.removeFirst(1);
      }
    } catch (IOException e) {
      LogUtils.logException(e, "Failed to queue event %s", eventDto);
    }
  }

  /**
   * Sends the queued events in batches of at most the batch size, highest priority first. A batch
   * leaves its queues only when the collector accepts it. A refused batch is sent again, up to the
   * allowed retries; then the flush stops and the events wait for the next one.
   */
  void internalFlush() {
    // Both checks come before any queue is read, so without a token or a connection the queues
    // stay exactly as they are.
    String deviceToken = deviceTokenProvider.getDeviceToken();
    if (deviceToken == null) {
      LogUtils.log("No device token yet, not flushing");
      return;
    }
    if (!deviceStatus.isConnected()) {
      LogUtils.log("No connection, not flushing");
      return;
    }
    // One retry budget serves the whole flush and is not reset for each batch: with 3 retries, two
    // failures on batch 1 leave only one for batch 2.
    int retriesLeft = settings.getMaxFlushRetries();
    long maxBatchSize = settings.getMaxBatchSizeInBytes();
    while (true) {
      // A fresh iterator over the queues that still hold events, as sent batches empty them.
      ObjectQueue<EventDto>[] pending = nonEmptyQueues();
      if (pending.length == 0) {
        return;
      }
      // nonEmptyQueues keeps the order of priorities, so the iterator gets the highest-priority
      // queue first.
      EventQueueIterator iterator = new EventQueueIteratorImpl(maxBatchSize, pending);
      int queued = iterator.size();
      List<EventDto> events = iterator.next();
      if (events.isEmpty()) {
        // An event bigger than a batch was dropped by the iterator; go on with the rest. If
        // nothing was dropped the queues cannot be read, so stop.
        if (iterator.size() < queued) {
          continue;
        }
        return;
      }
      MessageDto message = new MessageDto();
      message.setDeviceToken(deviceToken);
      message.setSession(session);
      // The number is drawn once per batch and reused on every resend, so a resent batch keeps its
      // number; a batch that is refused in the end still uses up its number.
      message.setSequence(sequenceCounter.next());
      message.setBuildType(settings.getBuildType());
      // Only the message gets the compressed list; removal below still acts on the batch the
      // iterator returned.
      message.setEvents(duplicatesRemover.removeDuplicates(events));

      boolean accepted = api.sendEventsBatch(message);
      // Resends the same message while budget is left; when the first send is accepted, this loop
      // does not run at all.
      while (!accepted && retriesLeft > 0) {
        retriesLeft--;
        LogUtils.log("Batch %d was not accepted, retrying (%d retries left)", message.getSequence(), retriesLeft);
        accepted = api.sendEventsBatch(message);
      }
      if (!accepted) {
        LogUtils.log("Flush failed, %d events stay queued", iterator.size());
        return;
      }
      // Must come between the accepted send and the next pass, because the new iterator built at
      // the top of the loop reads every queue from its head again.
      iterator.remove();
    }
  }

  void internalPurge() {
    for (ObjectQueue<EventDto> queue : queues.values()) {
      try {
        // Removes each queue's whole current length. A queue that fails is logged, and the other
        // queues are still cleared.
        queue.removeFirst(queue.size());
      } catch (IOException e) {
        LogUtils.logException(e, "Failed to purge events");
      }
    }
  }

  /**
   * The byte total compared against the cache limit in internalQueue; an IOException here ends the
   * trimming and is logged by the caller.
   */
  private long cacheSizeInBytes() throws IOException {
    long size = 0;
    for (ObjectQueue<EventDto> queue : queues.values()) {
      size += queue.sizeInBytes();
    }
    return size;
  }

  /**
   * The queue whose first event has the earliest time, or null when all are empty.
   */
  private ObjectQueue<EventDto> queueWithOldestHead() throws IOException {
    ObjectQueue<EventDto> oldestQueue = null;
    long oldestTime = Long.MAX_VALUE;
    for (EventPriority priority : priorities) {
      ObjectQueue<EventDto> queue = queues.get(priority);
      // Empty queues are skipped, so the peek below always has an event to read.
      if (queue.size() == 0) {
        continue;
      }
      // Peeks with no byte limit and looks only at the first event.
      EventDto head = queue.peekUpTo(Long.MAX_VALUE).getObject().get(0);
      // Strict less-than keeps the queue reached first on a tie: if two heads are both at time
      // 100, the higher-priority queue is chosen.
      if (oldestQueue == null || head.getTime() < oldestTime) {
        oldestQueue = queue;
        oldestTime = head.getTime();
      }
    }
    return oldestQueue;
  }

  @SuppressWarnings("unchecked")
  private ObjectQueue<EventDto>[] nonEmptyQueues() {
    List<ObjectQueue<EventDto>> pending = new ArrayList<ObjectQueue<EventDto>>();
    for (EventPriority priority : priorities) {
      ObjectQueue<EventDto> queue = queues.get(priority);
      try {
        if (queue.size() > 0) {
          pending.add(queue);
        }
      } catch (IOException e) {
        // A queue whose size cannot be read is logged and left out of this pass; the flush goes on
        // with the other queues.
        LogUtils.logException(e);
      }
    }
    // Java cannot create generic arrays, hence the raw array and the unchecked warning suppressed
    // on this method.
    return pending.toArray(new ObjectQueue[0]);
  }
}
