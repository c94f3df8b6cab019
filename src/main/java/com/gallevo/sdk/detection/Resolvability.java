/*
 * Whether a condition can be resolved, coded as 0 for unresolvable and 1 for resolvable.
 */
package com.gallevo.sdk.detection;

public enum Resolvability implements ValueHolder {
  Unresolvable(0),
  Resolvable(1);
  
  public final int value;
  
  Resolvability(int value) {
    this.value = value;
  }
  
  @Override
  public int getValue() {
    return this.value;
  }
}
