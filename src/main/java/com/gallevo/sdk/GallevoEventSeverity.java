package com.gallevo.sdk;

/**
 * Severity of an event, where the event type has one.
 */
public enum GallevoEventSeverity {
  NOT_AVAILABLE,
  LOW,
  HIGH
}
