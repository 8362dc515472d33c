/*
 * A first-in, first-out queue kept in memory in a linked list. Callers peek a prefix that fits a
 * byte budget, using sizes from MsgPackUtil.sizeInBytes, and then drop that many items with
 * removeFirst. Peeking never removes anything.
 */
package com.cydero.analytics.queue;

import com.cydero.analytics.util.MsgPackUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class InMemoryObjectQueue<T> implements ObjectQueue<T> {
  private final LinkedList<T> items = new LinkedList<T>();

  @Override public void add(T item) {
    items.addLast(item);
  }

  @Override public int size() {
    return items.size();
  }

  @Override public void removeFirst(int i) {
    // Accepts counts from 0 up to the current size; a count of 0 removes nothing.
    if (i < 0 || i > items.size()) {
      throw new ArrayIndexOutOfBoundsException(
          "Requested index " + i + " but list has " + items.size());
    }

    synchronized (items) {
      for (int j = 0; j < i; j++) {
        items.removeFirst();
      }
    }
  }

  @Override public long sizeInBytes() throws IOException {
    long sizeInBytes = 0;
    for (T item : items) {
      sizeInBytes += MsgPackUtil.sizeInBytes(item);
    }
    return sizeInBytes;
  }

  @Override public void close() throws IOException {

  }

  @Override public Packet<List<T>> peekUpTo(long numBytes) {
    long currentNumBytes = 0;

    List<T> preparedList = null;
    for (T item : items) {
      long itemSize = MsgPackUtil.sizeInBytes(item);

      // Stops at the first item that would exceed the budget. Sizes 40, 30 and 50 with a budget of
      // 100 give two items and 70 bytes; if the first item alone is too big, the result is null.
      if (currentNumBytes + itemSize > numBytes) {
        if (preparedList != null) {
          return new NormalPacket<List<T>>(preparedList, currentNumBytes);
        }
        return null;
      } else {
        currentNumBytes += itemSize;
        if (preparedList == null) {
          preparedList = new ArrayList<T>();
        }
        preparedList.add(item);
      }
    }
    // Reached when every item fits; on an empty queue the packet holds a null list and 0 bytes.
    return new NormalPacket<List<T>>(preparedList, currentNumBytes);
  }
}
