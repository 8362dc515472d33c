package com.cydero.analytics;

import com.cydero.analytics.model.EventDto;

import java.util.Iterator;
import java.util.List;

/**
 * Walks event queues batch by batch: next() reads a batch without taking it, remove() takes from
 * the queues what the last next() returned.
 */
interface EventQueueIterator extends Iterator<List<EventDto>>, Iterable<List<EventDto>> {
  /**
   * Number of events left in all queues.
   */
  int size();
}
