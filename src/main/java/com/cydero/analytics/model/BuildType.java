/*
 * Two build kinds, each tied to a fixed int: PRODUCTION is 0 and DEBUG is 1.
 */
package com.cydero.analytics.model;

/**
 * The kind of build that sends the events. Batches carry the int value; fromValue maps it back.
 */
public enum BuildType {
  PRODUCTION(0),
  DEBUG(1);

  private final int value;

  BuildType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns null for a value that names no build type.
   */
  public static BuildType fromValue(int value) {
    // Linear scan over the two constants: 1 gives DEBUG, while 2 gives null, which callers must
    // handle.
    for (BuildType buildType : values()) {
      if (buildType.value == value) {
        return buildType;
      }
    }
    return null;
  }
}
