/*
 * Describes one poll area: a named circle with a lifetime and an attached safety status. It is
 * built either from plain values or from a JSON object, and toGeofence converts it to a Play
 * Services Geofence. compareTo orders instances by name.
 */
package com.calsatra.push.inspection;

import com.google.android.gms.location.Geofence;
import com.calsatra.push.SafetyStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class PollGeofence implements Comparable
{
    public String pollId;
    public String name;
    public double latitude;
    public double longitude;
    public float radius;
    public int durationSeconds;
    public SafetyStatus safetyStatus;

    public PollGeofence(String pollId, String name, double latitude, double longitude, float radius, int durationSeconds, SafetyStatus safetyStatus)
    {
        this.pollId = pollId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.durationSeconds = durationSeconds;
        this.safetyStatus = safetyStatus;
    }

    /**
     * latitude, longitude and radius_m are read as strings and parsed, so a value that is not a
     * number throws NumberFormatException, which the catch does not intercept; duration_seconds is
     * read with getInt.
     */
    public PollGeofence(JSONObject data, SafetyStatus safetyStatus) throws JSONException
    {
        // Fields are set only after all reads succeed. A JSONException is passed on to the
        // caller.
        try {
            String pollId = data.getString("poll_id");
            String name = data.getString("name");
            double latitude = Double.parseDouble(data.getString("latitude"));
            double longitude = Double.parseDouble(data.getString("longitude"));
            float radius = Float.parseFloat(data.getString("radius_m"));
            int durationSeconds = data.getInt("duration_seconds");

            this.pollId = pollId;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.durationSeconds = durationSeconds;
            this.safetyStatus = safetyStatus;
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * The request id is a fixed prefix plus pollId, so two polls with the same pollId produce the
     * same id. The fence reports both entering and leaving.
     */
    public Geofence toGeofence()
    {
        // The expiry is int milliseconds; for example, 600 s gives 600000. Above 2147483 s the
        // product overflows.
        return new Geofence.Builder()
                .setRequestId("com.calsatra.sdk.geofence.poll." + this.pollId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(durationSeconds * 1000)
                .build();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a PollGeofence, and
        // NullPointerException if either name is null; the order is case-sensitive String order.
        PollGeofence other = (PollGeofence) o;
        return this.name.compareTo(other.name);
    }
}
