package com.gallevo.sdk.detection;

/**
 * Whether automatic drive detection was on when an SDK health snapshot was taken.
 */
public enum DriveDetectionStatus {
    AutoOn,
    AutoOff
}
