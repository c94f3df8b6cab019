package com.gallevo.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A crossing of the SDK's geofence. data holds the fix it was found at and the transition, as
 * JSON.
 */
public class GeofenceBreach extends DataPoint {

  public long receivedAtTimestamp;
  public String data;

  /**
   * The breach at the given fix; transition is the geofence transition (the data point layer
   * records only its name, so it takes any enum of transitions).
   */
  public static GeofenceBreach fromGps(GPS gps, Enum<?> transition) {
    GeofenceBreach breach = new GeofenceBreach();
    breach.timestamp = gps.timestamp;
    JSONObject detail = new JSONObject(gps.asMapForUpload());
    try {
      detail.put("transitionType", transition.name());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    breach.data = detail.toString();
    return breach;
  }
}
