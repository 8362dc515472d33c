package com.cydero.analytics;

/**
 * Numbers the batches sent to the collector.
 */
interface SequenceCounter {
  /**
   * The number for the next batch: one more than the last one given.
   */
  int next();
}
