/*
 * The contract for putting a flush off instead of running it on the caller's path.
 */
package com.cydero.analytics;

/**
 * Arranges for the queued events to be flushed later.
 */
interface FlushScheduler {
  void schedule();
}
