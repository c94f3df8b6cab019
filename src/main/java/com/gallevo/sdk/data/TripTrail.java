package com.gallevo.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of a trip's thinned-out route. Speed limits are looked up between the points marked
 * isSpeedLimitPoint.
 */
public class TripTrail extends DataPoint {

  public double latitude;
  public double longitude;
  public boolean isSpeedLimitPoint;

  public static TripTrail getTripTrailPoint(GPS gps) {
    TripTrail point = new TripTrail();
    point.timestamp = gps.timestamp;
    point.latitude = gps.latitude;
    point.longitude = gps.longitude;
    return point;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("timestamp", timestamp);
    json.put("latitude", latitude);
    json.put("longitude", longitude);
    json.put("is_speed_limit_point", isSpeedLimitPoint);
    return json;
  }
}
