package com.gallevo.sdk;

/**
 * Whether the user drove or rode along.
 */
public enum GallevoUserMode {
  DRIVER,
  PASSENGER
}
