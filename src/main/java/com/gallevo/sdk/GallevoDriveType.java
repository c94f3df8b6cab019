package com.gallevo.sdk;

/**
 * Type of a detected drive.
 */
public enum GallevoDriveType {
  /**
   * A valid drive.
   */
  DRIVE,
  /**
   * A trip by bicycle, transit or another non-driving mode.
   */
  NON_DRIVING,
  /**
   * A trip that did not pass validation.
   */
  INVALID
}
