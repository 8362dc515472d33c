/*
 * Reads batches of events across several persistent queues, in a fixed order and under an optional
 * byte limit. next gathers events and records how many it took from each queue. remove then
 * deletes exactly those counts from the queue heads, so a caller must call remove after consuming
 * each batch. The object is its own Iterator, and hasNext stays true while any queue holds
 * elements.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.queue.ObjectQueue;
import com.cydero.analytics.queue.Packet;
import com.cydero.analytics.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Iterates event queues. Not thread safe.
 */
class EventQueueIteratorImpl implements EventQueueIterator {
  private final ObjectQueue<EventDto>[] eventQueues;
  /**
   * Per-queue counts taken by the latest next call and consumed by remove. The map is cleared only
   * at the start of next.
   */
  private final Map<ObjectQueue, Integer> lastNextMarks = new HashMap<ObjectQueue, Integer>();
  /**
   * Zero or negative means no limit.
   */
  private final long maxBatchSizeInBytes;

  @SuppressWarnings("unchecked")
  public EventQueueIteratorImpl(long maxBatchSizeInBytes, ObjectQueue<EventDto>... queues) {
    if (queues == null) {
      // A null varargs array becomes an empty one, so size is 0 and hasNext is false.
      queues = new ObjectQueue[0];
    }
    this.maxBatchSizeInBytes = maxBatchSizeInBytes;
    this.eventQueues = queues;
  }

  public EventQueueIteratorImpl(ObjectQueue<EventDto>... queues) {
    this(0, queues);
  }

  @Override public boolean hasNext() {
    return size() > 0;
  }

  @Override public void remove() {
    for (Map.Entry<ObjectQueue, Integer> entry : lastNextMarks.entrySet()) {
      ObjectQueue queue = entry.getKey();
      Integer elements = entry.getValue();
      try {
        // Removes from the head, matching the events peeked there. Queues the last next did not
        // read have no entry and are untouched.
        queue.removeFirst(elements);
      } catch (IOException e) {
        LogUtils.logException(e, "Failed to remove chunk from event");
      }
    }
  }

  @Override public List<EventDto> next() {
    List<EventDto> events = new ArrayList<EventDto>();
    lastNextMarks.clear();
    int currentLength = 0;
    for (ObjectQueue<EventDto> eventQueue : eventQueues) {
      // The running byte total shrinks the budget for later queues. With a 1000-byte limit and 700
      // bytes taken from the first queue, the second may return at most 300.
      currentLength += milkQueue(eventQueue, events, currentLength);
    }
    return events;
  }

  /**
   * Get size in elements
   */
  @Override public int size() {
    int size = 0;
    for (ObjectQueue<EventDto> queue : eventQueues) {
      try {
        // A queue whose size cannot be read counts as empty in this total.
        size += queue.size();
      } catch (IOException e) {
        LogUtils.logException(e);
      }
    }
    return size;
  }


  /**
   * @return current queue read length in bytes.
   */
  private long milkQueue(ObjectQueue<EventDto> queue,
                               List<EventDto> events, long currentLength) {
    boolean hasMaxBatchSizeRestriction = maxLimitExists();
    long leftSize = hasMaxBatchSizeRestriction ? maxBatchSizeInBytes - currentLength : Long.MAX_VALUE;
    try {
      Packet<List<EventDto>> peekedList = queue.peekUpTo(leftSize);
      if (peekedList == null) {
        // No events under byte threshold
        // If this is the first queue we're reading and it still has elements, the first one is too big: drop it
        if (hasMaxBatchSizeRestriction && currentLength == 0 && queue.size() > 0) {
          LogUtils.log("Dropping event since it's bigger than maximum current size %d", leftSize);
          queue.removeFirst(1);
        }
        return 0;
      }
      List<EventDto> castedEvents = peekedList.getObject();
      events.addAll(castedEvents);
      lastNextMarks.put(queue, castedEvents.size());
      return peekedList.getSizeInBytes();
    } catch (Exception e) {
      LogUtils.logException(e, "Failed to get events from queue " + queue);
    }
    return 0;
  }

  private boolean maxLimitExists() {
    return this.maxBatchSizeInBytes > 0;
  }

  @Override public Iterator<List<EventDto>> iterator() {
    return this;
  }
}
