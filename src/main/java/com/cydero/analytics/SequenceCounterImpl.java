/*
 * Hands out rising batch numbers from a shared singleton that keeps its last value in a private
 * preferences file. getInstance builds the singleton once. next reads, increments and writes the
 * value under the instance lock, so two threads never get the same number.
 */
package com.cydero.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One counter per process, persisted in SharedPreferences so the numbers keep rising across
 * restarts. The first number given is 1.
 */
class SequenceCounterImpl implements SequenceCounter {
  private static final String PREFERENCES_NAME = "sequence_counter";
  private static final String SEQUENCE_KEY = "sequence";

  private static SequenceCounterImpl instance;

  private final SharedPreferences preferences;

  private SequenceCounterImpl(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  static synchronized SequenceCounterImpl getInstance(Context context) {
    if (instance == null) {
      // The application context is kept when there is one, so the long-lived singleton does not
      // hold on to an activity.
      instance = new SequenceCounterImpl(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
    return instance;
  }

  @Override public synchronized int next() {
    // A missing key reads as 0, so the first call returns 1. apply writes to disk later but
    // updates the in-memory value at once, so the next call already sees the new number.
    int sequence = preferences.getInt(SEQUENCE_KEY, 0) + 1;
    preferences.edit().putInt(SEQUENCE_KEY, sequence).apply();
    return sequence;
  }
}
