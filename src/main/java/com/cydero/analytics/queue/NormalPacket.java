/*
 * Pairs an object with a byte size the caller supplies and never changes either. The size is
 * stored rather than measured, so it is only as accurate as what the caller passed.
 */
package com.cydero.analytics.queue;

/**
 * Packet holding the object and the size it was given.
 */
public class NormalPacket<T> implements Packet<T> {
  private final T object;
  private final long sizeInBytes;

  public NormalPacket(T object, long sizeInBytes) {
    this.object = object;
    this.sizeInBytes = sizeInBytes;
  }

  @Override public T getObject() {
    return object;
  }

  @Override public long getSizeInBytes() {
    return sizeInBytes;
  }

  @Override public String toString() {
    return "NormalPacket{" +
        "object=" + object +
        ", sizeInBytes=" + sizeInBytes +
        '}';
  }
}
