// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native detector library (no served package replaces it): a list of strings it
 * hands back (detector ids, feature names).
 */
public class CStringList {
  private final List<String> items;

  CStringList(List<String> items) {
    this.items = new ArrayList<>(items);
  }

  public int size() {
    return items.size();
  }

  public String get(int index) {
    return items.get(index);
  }
}
