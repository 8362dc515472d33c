/*
 * SyncEventsController applies this to each outgoing batch just before wrapping the batch in a
 * message.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.EventDto;

import java.util.List;

/**
 * Compresses a batch: repeated events keep only what differs from an earlier one.
 */
interface EventsDuplicatesRemover {
    List<EventDto> removeDuplicates(List<EventDto> events);
}
