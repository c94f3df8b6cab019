/*
 * Two connection sides, each tied to the integer code 1 or 2 that getValue returns.
 */
package com.gallevo.sdk.detection;

public enum ConnectionSide implements ValueHolder {
  Client(1), Server(2);
  
  public final int value;
  
  ConnectionSide(int value) {
    this.value = value;
  }
  
  @Override
  public int getValue() {
    return this.value;
  }
}
