/*
 * A plain holder that the response converter fills from the A/B service's answer. Both fields are
 * package-visible and have no accessors.
 */
package com.cydero.analytics.ab;

import com.cydero.analytics.util.PrimitiveDictionary;

import java.util.Map;

/**
 * The A/B service's answer: the name of each test the device is enrolled in, and the values its
 * variants set.
 */
class EnrollmentResponse {
  Map<String, String> enrollmentNames;
  PrimitiveDictionary values;

  @Override
  public String toString() {
    // Lists both maps so that a logged response shows its whole content.
    return "EnrollmentResponse{" +
        "enrollmentNames=" + enrollmentNames +
        ", values=" + values +
        '}';
  }
}
