/*
 * MessagePack reads the collector's answer into the two fields by their @Index positions rather
 * than by name. Only getters exist, so the values come only from decoding.
 */
package com.cydero.analytics.model;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * The collector's answer to a batch of events: whether it was taken, and why not.
 */
@Message
public class BaseResult {
  /**
   * The index is the wire position: 0 is the flag and 1 the text, so renumbering changes how
   * answers decode.
   */
  @Index(0) private boolean success;
  @Index(1) private String error;

  public boolean isSuccess() {
    return success;
  }

  /**
   * The collector's reason for a refusal; null on success.
   */
  public String getError() {
    return error;
  }

  @Override
  public String toString() {
    return "BaseResult{" +
        "success=" + success +
        ", error='" + error + '\'' +
        '}';
  }
}
