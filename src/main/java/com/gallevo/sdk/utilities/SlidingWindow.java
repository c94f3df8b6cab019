/*
 * Bounded first-in first-out list of non-null items, trimmed from the oldest end on each add.
 */
package com.gallevo.sdk.utilities;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class SlidingWindow<T> {

  private final Class<T> type;
  
  private LinkedList<T> items;

  private int capacity;

  public SlidingWindow(int cap, Class<T> type) {
    this.capacity = cap;
    this.type = type;
    this.items = new LinkedList();
  }

  public synchronized LinkedList<T> getItems() {
    // Returns the internal list itself, not a copy, so any use of it after return happens outside
    // this object's lock.
    return this.items;
  }

  public synchronized void add(T item) {
    if (item != null) {
      this.items.add(item);

      try {
        // With capacity 3, adding a, b, c and d leaves b, c and d.
        while (this.items.size() > this.capacity) {
          this.items.poll();
        }

      } catch (NoSuchElementException ex) {
        Logger.d("SlidingPointsWindow", "add", "Illegal state: " + ex.getMessage());
      }
    } else {
      throw new IllegalStateException("Null datapoint: " + type.getName());
    }
  }
}
