/*
 * Declares an empty listener interface, so implementing it requires no methods.
 */
package com.gallevo.sdk.detection;

public interface DriveEventListener {
}
