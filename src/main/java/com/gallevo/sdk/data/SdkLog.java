package com.gallevo.sdk.data;

/**
 * A log record of the SDK, kept with the other data points for upload.
 */
public class SdkLog extends DataPoint {
}
