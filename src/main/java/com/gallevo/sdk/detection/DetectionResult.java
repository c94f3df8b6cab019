/*
 * Plain constants naming detection outcomes; they carry no fields or behavior, so any meaning
 * comes from the callers that compare against them.
 */
package com.gallevo.sdk.detection;

/**
 * Possible detection result values.
 */
public enum DetectionResult {
    TIMEOUT,
    LOW_CONFIDENCE_POINT,
    NOT_VALID,
    WALKING,
    LOW_DISPLACEMENT,
    NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD,
    AUTO_DETECTION_OFF,
    AUTO_DRIVE_STARTS,
    MANUAL_DRIVE_STARTS,
    TEARDOWN,
    WALKING_ACTIVITY
}
