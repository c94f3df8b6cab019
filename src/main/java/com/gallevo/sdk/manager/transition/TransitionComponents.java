/*
 * Supplies the location requester, services checker, geofence handler and activity-update intent
 * handler as one set.
 */
package com.gallevo.sdk.manager.transition;

public interface TransitionComponents {
  LocationRequester getLocationRequester();

  MobileServicesChecker getMobileServicesChecker();

  GeofenceHandler getTransitionHandler();

  GeofenceIntentHandler getIntentHandler();
}
