/*
 * Maps each event kind to a fixed int that travels on the wire. The numbers are set explicitly and
 * are not ordinals, so the constants can be reordered, but changing a value breaks decoding.
 */
package com.cydero.analytics;

/**
 * Kind of a queued event. Events carry the int value on the wire; fromValue maps it back.
 */
public enum EventType {
  EVENT(0),
  DEVICE_PROPERTY(1),
  CLEAR_DEVICE_PROPERTIES(2),
  UNREGISTER_DEVICE_PROPERTY(3);

  private final int value;

  EventType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns null for a value that names no type.
   */
  public static EventType fromValue(int value) {
    // A linear scan over the four constants: fromValue(2) returns CLEAR_DEVICE_PROPERTIES, and
    // fromValue(7) falls through to null.
    for (EventType eventType : values()) {
      if (eventType.value == value) {
        return eventType;
      }
    }
    return null;
  }
}
