/*
 * Maps each transport mode to a fixed integer code; 0 to 7 run consecutively, then NotCar is 98
 * and Other 99.
 */
package com.gallevo.sdk.detection;

public enum TransportMode implements ValueHolder {
  Car(0),

  Train(1),

  Bus(2),

  Bicycle(3),

  Motorcycle(4),

  OnFoot(5),

  Transit(6),

  Flight(7),

  NotCar(98),

  Other(99);


  public final int value;

  private TransportMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
