package com.gallevo.sdk.data;

/**
 * A touch of the phone's screen during a drive.
 */
public class PhoneScreenTap extends DataPoint {
}
