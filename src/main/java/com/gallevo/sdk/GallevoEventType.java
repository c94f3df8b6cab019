package com.gallevo.sdk;

/**
 * Types of the events reported in a drive. Event feedback maps these by ordinal, so the order of
 * the constants must stay.
 */
public enum GallevoEventType {
  HARD_BRAKE,
  AGGRESSIVE_ACCELERATION,
  PHONE_HANDLING,
  SPEEDING,
  COLLISION,
  HARD_TURN,
  PHONE_SCREEN_INTERACTION,
  STOP_SIGN_VIOLATION
}
