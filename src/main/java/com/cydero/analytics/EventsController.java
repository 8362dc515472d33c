/*
 * The contract for holding events between queueing and sending: queue adds one event, flush sends,
 * purge clears, and size counts what is left.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.EventDto;

/**
 * Keeps events until they are sent to the collector.
 */
interface EventsController {
  void queue(EventDto eventDto);

  /**
   * Sends the queued events, if a device token and a connection are there.
   */
  void flush();

  /**
   * Drops every queued event.
   */
  void purge();

  int size();
}
