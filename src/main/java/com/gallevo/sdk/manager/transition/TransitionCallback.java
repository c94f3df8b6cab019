/*
 * Type with no members, passed to GeofenceHandler.registerCallback as the callback.
 */
package com.gallevo.sdk.manager.transition;

public interface TransitionCallback {

}
