/*
 * Pairs a queue read with its byte count; NormalPacket implements it.
 */
package com.cydero.analytics.queue;

/**
 * An object read from a queue, with its size in bytes.
 */
public interface Packet<T> {
  T getObject();

  long getSizeInBytes();
}
