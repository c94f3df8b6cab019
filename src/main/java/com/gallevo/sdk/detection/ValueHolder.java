package com.gallevo.sdk.detection;

/**
 * Implemented by enums whose numeric code is set explicitly instead of taken from ordinal().
 */
public interface ValueHolder {
    /** Get the integer value of this enum value. */
    int getValue();
}
