// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native detector library (no served package replaces it): the events of one
 * detector, as given to the scorer.
 */
public class CEventList {
  private final List<CEvent> events = new ArrayList<>();

  public void add(CEvent event) {
    events.add(event);
  }

  public int size() {
    return events.size();
  }

  CEvent get(int index) {
    return events.get(index);
  }
}
