// Stand-in for the native detector library's binding (no served package replaces it); see the class comment.
package com.gallevo.sdk.cpp;

import com.gallevo.sdk.cdetectorlib.CDataSource;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.detection.DataStore;

import java.util.List;

/**
 * Stand-in for the native detector library's binding (no served package replaces it): the trip's
 * data store as the source a trip processor reads the trip's stored high-frequency fixes from.
 */
public class JDataSource extends CDataSource {
  private final DataStore dataStore;

  public JDataSource(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override
  public double[][] getFixes(long fromTimestamp) {
    List<HighFreqGps> fixes = dataStore.getDataPoints(HighFreqGps.class, fromTimestamp, Long.MAX_VALUE, -1);
    double[][] result = new double[fixes.size()][];
    for (int i = 0; i < fixes.size(); i++) {
      HighFreqGps fix = fixes.get(i);
      result[i] = new double[] {fix.timestamp, fix.latitude, fix.longitude, fix.rawSpeed, fix.course,
          fix.horizontalAccuracy};
    }
    return result;
  }
}
