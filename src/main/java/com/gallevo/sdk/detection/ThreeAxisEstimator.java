/*
 * Feeds each timestamped three-axis sample into one AxisFilter per axis and combines their
 * GpsHistory results into a single shared time window. addSample stores that window only when the
 * sample time lies more than MAX_GPS_LAG past its previousTimestamp, while updateStableFix stores
 * any non-null window.
 */
package com.gallevo.sdk.detection;

public class ThreeAxisEstimator {

    // Estimation filters for the respective coordinates.
    private AxisFilter xAxisFilter;
    private AxisFilter yAxisFilter;
    private AxisFilter zAxisFilter;

    private GpsHistory stableFix;

    // 15 seconds
    private static final int MAX_GPS_LAG = 15 * 1000;
    
    public ThreeAxisEstimator(){
        xAxisFilter = new AxisFilter();
        yAxisFilter = new AxisFilter();
        zAxisFilter = new AxisFilter();
    }

    private GpsHistory intersect(GpsHistory gpsHistory1, GpsHistory gpsHistory2, GpsHistory gpsHistory3){
        if(gpsHistory1 == null || gpsHistory2 == null || gpsHistory3 == null){
            return null;
        }
        
        // Takes the latest latestTimestamp and the earliest previousTimestamp: 100, 120, 110 and
        // 300, 250, 280 give 120 to 250. If the start passes the end, null results.
        long fromTime = Math.max(Math.max(gpsHistory1.latestTimestamp, gpsHistory2.latestTimestamp), gpsHistory3.latestTimestamp);
        long toTime = Math.min(Math.min(gpsHistory1.previousTimestamp, gpsHistory2.previousTimestamp), gpsHistory3.previousTimestamp);

        GpsHistory gpsHistory = new GpsHistory();
        gpsHistory.latestTimestamp = fromTime;
        gpsHistory.previousTimestamp = toTime;

        if(fromTime > toTime){
            return null;
        } else {
            return gpsHistory;
        }
    }

    public GpsHistory getStableFix(){
        return stableFix;
    }

    public void addSample(long timestamp, double x, double y, double z){
        xAxisFilter.add(timestamp, x);
        yAxisFilter.add(timestamp, y);
        zAxisFilter.add(timestamp, z);

        GpsHistory lastKnownFix = intersect(xAxisFilter.getStableFix(), yAxisFilter.getStableFix(), zAxisFilter.getStableFix());

        // A sample at 30000 with previousTimestamp 10000 differs by 20000 and is stored; a gap of
        // exactly 15000 is not.
        if(lastKnownFix != null && (timestamp - lastKnownFix.previousTimestamp) > MAX_GPS_LAG){
            stableFix = lastKnownFix;
        }
    }

    public void updateStableFix(){
        GpsHistory lastKnownFix = intersect(xAxisFilter.getStableFix(), yAxisFilter.getStableFix(), zAxisFilter.getStableFix());

        if(lastKnownFix != null){
            stableFix = lastKnownFix;
        }
    }
}
