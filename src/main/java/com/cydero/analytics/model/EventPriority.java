/*
 * Two priorities, each tied to a fixed int: MEDIUM is 1 and HIGH is 2.
 */
package com.cydero.analytics.model;

/**
 * Events of a higher value are sent first. Events carry the int value; fromValue maps it back.
 */
public enum EventPriority {
  MEDIUM(1),
  HIGH(2);

  private final int value;

  EventPriority(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns null for a value that names no priority.
   */
  public static EventPriority fromValue(int value) {
    // Linear scan over the two constants: 2 gives HIGH, while 0 or 3 give null because no constant
    // holds them.
    for (EventPriority priority : values()) {
      if (priority.value == value) {
        return priority;
      }
    }
    return null;
  }
}
