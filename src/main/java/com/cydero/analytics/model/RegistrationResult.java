/*
 * MessagePack fills the only field, the token at index 0, when decoding the answer. It has no
 * setter, so decoding is its only source.
 */
package com.cydero.analytics.model;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * The collector's answer to a device registration: the token the device sends its batches with.
 */
@Message
public class RegistrationResult {
  @Index(0) private String token;

  public String getToken() {
    return token;
  }

  @Override
  public String toString() {
    return "RegistrationResult{" +
        "token='" + token + '\'' +
        '}';
  }
}
