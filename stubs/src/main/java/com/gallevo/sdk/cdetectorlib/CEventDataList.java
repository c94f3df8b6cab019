// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native detector library (no served package replaces it): the events of a trip,
 * detector by detector, as given to the scorer.
 */
public class CEventDataList {
  private final List<CEventData> items = new ArrayList<>();

  public void add(CEventData eventData) {
    items.add(eventData);
  }

  int size() {
    return items.size();
  }

  CEventData get(int index) {
    return items.get(index);
  }
}
