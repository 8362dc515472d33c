package com.cydero.analytics.queue;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * First-in, first-out queue of objects whose sizes are counted in bytes. Every operation may fail
 * with IOException, so that a queue can be backed by storage.
 */
public interface ObjectQueue<T> extends Closeable {
  /**
   * Adds the item at the tail.
   */
  void add(T item) throws IOException;

  /**
   * Number of items held.
   */
  int size() throws IOException;

  /**
   * Removes the first n items.
   */
  void removeFirst(int n) throws IOException;

  /**
   * Total size of the items held, in bytes.
   */
  long sizeInBytes() throws IOException;

  /**
   * The items from the head that fit together in numBytes, left in the queue, with their size in
   * bytes.
   */
  Packet<List<T>> peekUpTo(long numBytes) throws IOException;
}
