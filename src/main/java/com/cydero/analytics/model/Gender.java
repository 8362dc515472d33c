/*
 * Three genders, each with the engine's number and the letter that is sent. The number has no
 * getter and serves only forValue.
 */
package com.cydero.analytics.model;

/**
 * A user's gender, sent as its one-letter abbreviation.
 */
public enum Gender {
  UNKNOWN(0, "u"),
  MALE(1, "m"),
  FEMALE(2, "f");

  private final int value;
  private final String abbrv;

  Gender(int value, String abbrv) {
    this.value = value;
    this.abbrv = abbrv;
  }

  public String getAbbrv() {
    return abbrv;
  }

  /**
   * Maps the engine's number to a gender; a number that names none gives UNKNOWN.
   */
  public static Gender forValue(int value) {
    // Unlike fromValue in the other enums, this never returns null: 7 falls through to UNKNOWN,
    // whose abbreviation is "u".
    for (Gender gender : values()) {
      if (gender.value == value) {
        return gender;
      }
    }
    return UNKNOWN;
  }
}
