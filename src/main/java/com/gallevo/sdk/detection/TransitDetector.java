/*
 * Runs a transit trip detector that needs GIS grid data before it can work. Each high-frequency
 * GPS point goes to the DetectorSession once one exists and is buffered before that; the first
 * time a point falls in a new GisGrid, that grid is fetched. A successful fetch builds and starts
 * the session on the first grid, swaps in the grid's blob and replays the buffered points. stop
 * ends the session with DriveTimeout, keeps whether it detected a trip and turns the detector off
 * for good, after which points are ignored.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.cpp.JDataSource;
import com.gallevo.sdk.data.GridKey;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.manager.DetectorSession;
import com.gallevo.sdk.manager.GallevoScheduler;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.TimedPointBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles auto drive detection of a trip that happens at transit locations.
 */
public class TransitDetector {
  /**
   * Grids that have already been requested, so that each grid is fetched
   * only once. A grid is removed again if its fetch fails.
   */
  private final List<GisGrid> pendingGisRequests = new ArrayList<>();

  private final GallevoScheduler gisConfig;
  private boolean running;
  private JDataSource dataSource;
  private DetectorSession transitManager;
  private final TimedPointBuffer<HighFreqGps> gpsBuffer
      = new TimedPointBuffer<>(120, HighFreqGps.class);
  private long startTime;
  private DataStore tripContext;
  private Context context;
  private boolean transitDetected;

  public TransitDetector(DataStore tripContext,
                         GallevoScheduler gisConfig,
                         long startTime,
                         Context context) {
    this.tripContext = tripContext;
    this.context = context;
    this.running = true;
    this.gisConfig = gisConfig;
    this.startTime = startTime;
  }

  public void onHighFreqGps(HighFreqGps hfgps) {
    if (!running) {
      return;
    }
    if (transitManager != null) {
      transitManager.processHighFreqGps(hfgps);
    } else {
      // Buffer the GPS locations until we receive GIS data
      gpsBuffer.addPoint(hfgps);
    }

    GisGrid gisGridKey = new GisGrid(hfgps);
    // contains relies on GisGrid.equals, so a grid is requested again only after a failed fetch
    // removes it.
    if (pendingGisRequests.contains(gisGridKey)) {
      return;
    }
    pendingGisRequests.add(gisGridKey);
    String sdkConfigId = GallevoPreferences.getInstance(context).getConfigId();
    gisGridKey.fetch(
        context,
        tripContext.getDatabase(),
        gisConfig,
        sdkConfigId,
        new GridKey.GridBlobCallback() {
          public void onComplete(boolean success) {
            if (success) {
              TransitDetector.this.onGridFetch(gisGridKey, hfgps);
            } else {
              pendingGisRequests.remove(gisGridKey);
            }
          }
        });
  }

  void onGridFetch(
      final GisGrid gisGridKey,
      final HighFreqGps hfgps) {
    // A null blob stops the whole detector rather than skipping the grid; a success arriving after
    // stop lands here too and calls stop again, which finds no session.
    if (!running || gisGridKey.blob == null) {
      Logger.d("TransitDetector",
          "onGridFetch", "Either transit is disabled or Gis data not added to transit" +
          " detector for: " + gisGridKey);
      stop(hfgps);
    } else {
      if (transitManager == null) {
        dataSource = new JDataSource(this.tripContext);
        transitManager = DetectorSession.create(this.tripContext, gisConfig, context);
        transitManager.setDataSource(dataSource);
        // The session starts at the startTime given at construction, not the time of this grid.
        transitManager.start(startTime, EventTrigger.Auto, null, false, false, false);
        Logger.d("TransitDetector", "onGridFetch",
            "Transit detector started");
      }
      // Clearing first means the session holds only the latest fetched grid's data.
      transitManager.clearGridData();
      transitManager.addGridData(gisGridKey.blob);
      Logger.d("TransitDetector", "onGridFetch",
          "Gis data added to transit detector: " + gisGridKey );
      for (HighFreqGps gps: this.gpsBuffer.snapshot()) {
        transitManager.processHighFreqGps(gps);
      }
    }
    // The buffer is emptied on both branches; once a session exists, onHighFreqGps no longer
    // buffers, so nothing refills it.
    gpsBuffer.clear();
  }

  public boolean getTransitDetected() {
    return transitDetected;
  }

  public void stop(HighFreqGps hfgps) {
    DetectorSession currentTransitManager = transitManager;
    if (currentTransitManager != null) {
      currentTransitManager.stop(Clock.now(), hfgps, TripStopReason.DriveTimeout);
      // transitDetected changes only when a session existed, otherwise keeping its previous value,
      // false at first.
      transitDetected = currentTransitManager.isTripDetected();
      currentTransitManager.release();
    }
    transitManager = null;
    running = false;
    dataSource = null;
    pendingGisRequests.clear();
  }
}
