/*
 * Prunes stored data points by age and upload state while keeping data that trips not yet
 * analyzed, or still partial, depend on. execute reads the SDK config, falling back to a default
 * DatastoreConfig, collects valid trips and the partial-trip boundary, and derives maxCutoff, an
 * upper bound applied to the cutoffs. Trip, TripInsight and SpeedLimitDataPoint are deleted up to
 * one shared cutoff. Other data types get their own cutoff from drive-time retention, upload
 * watermarks and the client snapshot, and a second pass deletes gaps between trips older than a
 * day-based retention. Cancellation is checked before each type and each gap and returns FAILURE.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.SdkHealth;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.TimeRange;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DatabaseCleanupTask {
  /**
   * Margin kept on both sides of each valid trip when deleting non-trip data: with 10 minutes, a
   * trip running 09:00 to 09:30 protects data from 08:50 to 09:40.
   */
  static final long TRIP_MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(10L);

  private Context context;
  private DataStore database;

  DatabaseCleanupTask(Context context, DataStore database) {
    this.context = context;
    this.database = database;
  }

  /**
   * Returns the retention for data outside trips in milliseconds. The first cleanup rule whose
   * data type matches and that sets maxNonTripRetentionDays wins; otherwise the configured default
   * applies. For example, 30 days gives 2,592,000,000 ms.
   */
  static long getRetentionMillis(DatastoreConfig config, Class<? extends DataPoint> type) {
    short retention = config.maxDefaultNonTripRetentionDays;
    if (config.androidCleanupRules != null) {
      for (DataTypeCleanupConfig cleanupConfig : config.androidCleanupRules) {
        if (cleanupConfig.maxNonTripRetentionDays != null && cleanupConfig.dataType != null &&
            cleanupConfig.dataType.equals(DataTypeMapper.toDataType(type))) {
          retention = cleanupConfig.maxNonTripRetentionDays;
          break;
        }
      }
    }
    return TimeUnit.DAYS.toMillis(retention);
  }

  /**
   * Keeps the newest trips whose summed driveTime fits the hour-based retention, which is
   * converted to seconds. Walking back from the last trip, the first trip that pushes the sum past
   * the limit sets the cutoff just before its end, so that trip and everything earlier can go.
   * With 1 hour (3600) and drive times 2000, 1000 and 900 from the back, the sums 2000, 3000 and
   * 3900 make the third trip's timestampEnd - 1 the cutoff.
   */
  private long getCutoffTimestamp(ArrayList<Trip> trips, DatastoreConfig config,
                                  Class<? extends DataPoint> type, long timestampEnd) {

    short retention = config.maxDefaultTripDataRetentionHours;
    if (config.androidCleanupRules != null) {
      for (DataTypeCleanupConfig cleanupConfig : config.androidCleanupRules) {
        if (cleanupConfig.maxTripDataRetentionHours != null && cleanupConfig.dataType != null &&
            cleanupConfig.dataType.equals(DataTypeMapper.toDataType(type))) {
          retention = cleanupConfig.maxTripDataRetentionHours;
          break;
        }
      }
    }

    long retentionTime = TimeUnit.HOURS.toSeconds(retention);
    long cutoffTimestamp = 0;
    int timeSpent = 0;
    for (int i = trips.size() - 1; i >= 0; i--) {
      timeSpent += (int)trips.get(i).driveTime;
      if (timeSpent > retentionTime) {
        cutoffTimestamp = trips.get(i).timestampEnd - 1;
        break;
      }
    }
    // A cutoff of 0 keeps every trip when the total drive time fits within the retention.
    if (timestampEnd != -1) {
      // -1 means no upper bound; otherwise the result never passes timestampEnd.
      cutoffTimestamp = Math.min(cutoffTimestamp, timestampEnd);
    }
    return cutoffTimestamp;
  }

  public GallevoWorker.Result execute(kotlinx.coroutines.Job job) {
    SdkConfig sdkConfig = GallevoPreferences.getInstance(context).getSdkConfig();
    DatastoreConfig datastoreConfig = sdkConfig.datastoreConfig;
    // A missing datastore config falls back to the builder's defaults, so the retention lookups
    // below always have a config.
    DatastoreConfig config = datastoreConfig == null ? new DatastoreConfig.Builder().build() : datastoreConfig;
    long now = Clock.now();
    ArrayList<Trip> allTrips = database.getDataPoints(Trip.class, 0L, now, -1);
    ArrayList<Trip> validTrips = new ArrayList<>(allTrips.size());
    for (int i = 0; i < allTrips.size(); i++) {
      Trip trip = allTrips.get(i);
      // Only valid trips feed the drive-time cutoff, the analyzed-trip bound and the gap search;
      // invalid trips are neither counted nor given a margin.
      if (trip.isValid) {
        validTrips.add(trip);
      }
    }

    ArrayList<PartialTrip> partialTrips =
        database.getDataPoints(PartialTrip.class, 0L, Clock.now(), -1);
    long partialTripCutoff;
    if (!partialTrips.isEmpty()) {
      if (partialTrips.size() > 1) {
        Logger.d("LocalDatabaseCleanupTask", "getAnalyzedTripCutOffTimestamp",
            partialTrips.size() + " partial trips found. Expected only one");
      }
      // The newest partial trip limits deletion to just before its start, so its data survives;
      // with no partial trip this bound is Long.MAX_VALUE.
      partialTripCutoff = partialTrips.get(partialTrips.size() - 1).timestamp - 1L;
    } else {
      partialTripCutoff = Long.MAX_VALUE;
    }

    // Data after the last analyzed trip must be kept.
    long firstUnanalyzedTimestamp = Long.MAX_VALUE;
    // Scans from the back for the newest ANALYZED trip; if trips follow it, the first of them
    // marks where protected data begins. If the newest trip is itself analyzed, or none is, the
    // bound stays Long.MAX_VALUE.
    for (int i = validTrips.size() - 1; i >= 0; i--) {
      if (validTrips.get(i).state == Trip.TripStatus.ANALYZED) {
        if (i != validTrips.size() - 1) {
          firstUnanalyzedTimestamp = validTrips.get(i + 1).timestamp;
        }
        break;
      }
    }
    // Takes the tighter of the two bounds; -1 is the no-bound marker used by getCutoffTimestamp
    // and the clamps below.
    long maxCutoff = Math.min(firstUnanalyzedTimestamp - 1L, partialTripCutoff);
    if (maxCutoff == Long.MAX_VALUE) {
      maxCutoff = -1L;
    }

    long tripCutoff = getCutoffTimestamp(validTrips, config, Trip.class, maxCutoff);
    ClientSnapshot snapshot = database.getClientSnapshot();
    ArrayList<Class<? extends DataPoint>> dataTypes = DataTypeMapper.getDataClasses();
    long uploadWatermark = snapshot.getUploadWatermark(DataTypeMapper.toDataType(TripSummary.class));
    long tripSummaryCutoff;
    // A watermark of 0 means no TripSummary upload is recorded. Otherwise the end of the newest
    // trip in 0..watermark is used, or the watermark itself when there is no such trip.
    if (uploadWatermark == 0L) {
      tripSummaryCutoff = 0L;
    } else {
      ArrayList<Trip> lastUploadedTrips =
          database.getDataPoints(Trip.class, 0L, uploadWatermark, 1, DataStore.SortOrder.DESC);
      tripSummaryCutoff = lastUploadedTrips.isEmpty() ? uploadWatermark : lastUploadedTrips.get(0).timestampEnd;
    }

    // The three trip types share one cutoff, the earlier of the drive-time cutoff and now minus
    // the Trip day retention. So a trip goes only once both limits allow it; the loop below skips
    // these types.
    long tripDataCutoff = Math.min(tripCutoff, now - getRetentionMillis(config, Trip.class));
    Logger.d("LocalDatabaseCleanupTask", "localDatabaseCleanup",
        "database cleanup " + String.valueOf(Trip.class) + ": " + tripDataCutoff);
    database.deleteDataPoints(Trip.class, 0L, tripDataCutoff, 2000);
    database.deleteDataPoints(TripInsight.class, 0L, tripDataCutoff, 2000);
    database.deleteDataPoints(SpeedLimitDataPoint.class, 0L, tripDataCutoff, 2000);

    for (Class type : dataTypes) {
      if (job.isCancelled()) {
        return GallevoWorker.Result.FAILURE;
      }
      long cutoff = getCutoffTimestamp(validTrips, config, type, maxCutoff);
      if (type != Trip.class && type != TripInsight.class && type != SpeedLimitDataPoint.class) {
        if (type == ClientSnapshot.class) {
          // Deletes every client snapshot older than the current one.
          cutoff = snapshot.timestamp - 1L;
        } else if (type == Driver.class) {
          SdkDataType dataType = DataTypeMapper.toDataType(type);
          // Driver records go only up to the upload watermark, and the newest saved one is never
          // deleted.
          cutoff = Math.min(snapshot.getUploadWatermark(dataType), snapshot.getMaxSavedTimestamp(dataType) - 1L);
        } else if (TripSummary.isPartOfTripSummary(type)) {
          // Uploaded trip-summary parts may go even while drive-time retention would still keep
          // them.
          cutoff = Math.max(tripSummaryCutoff, cutoff);
        } else if (type == SdkHealth.class) {
          HeartbeatConfig healthConfig = sdkConfig.heartbeatConfig;
          Short retentionDays;
          // Without a configured heartbeat retention, SdkHealth is left untouched, including the
          // gap pass.
          if (healthConfig == null || (retentionDays = healthConfig.maxRetentionDays) == null) {
            continue;
          }
          long healthRetentionMillis = TimeUnit.DAYS.toMillis(retentionDays);
          SdkDataType dataType = DataTypeMapper.toDataType(type);
          // Deletes health records up to whichever reaches further: the upload watermark, or the
          // retention measured back from the newest saved record.
          cutoff = Math.max(snapshot.getUploadWatermark(dataType),
              snapshot.getMaxSavedTimestamp(dataType) - healthRetentionMillis);
        } else if (DataTypeMapper.toDataType(type) != null) {
          // Other mapped types may be deleted up to their upload watermark even inside drive-time
          // retention; unmapped types keep the drive-time cutoff.
          cutoff = Math.max(cutoff, snapshot.getUploadWatermark(DataTypeMapper.toDataType(type)));
        }
        // Applied after every branch, so neither an upload watermark nor a snapshot moves this
        // cutoff past maxCutoff.
        if (maxCutoff != -1L) {
          cutoff = Math.min(cutoff, maxCutoff);
        }
        Logger.d("LocalDatabaseCleanupTask", "localDatabaseCleanup",
            "database cleanup " + type + ":  " + cutoff + ": ");
        database.deleteDataPoints(type, 0L, cutoff, 2000);

        if (type != ClientSnapshot.class && type != SdkHealth.class) {
          // Delete data outside trips (with a margin around each trip) that is older than the
          // retention period.
          long retentionMillis = getRetentionMillis(config, type);
          ArrayList<TimeRange> gaps = new ArrayList<>(0);
          long nonTripCutoff = now - retentionMillis;
          if (type == Driver.class) {
            // Always keeps the newest saved Driver record.
            nonTripCutoff = Math.min(nonTripCutoff,
                snapshot.getMaxSavedTimestamp(DataTypeMapper.toDataType(type)) - 1L);
          }
          // Builds the stretches between trips that start before nonTripCutoff, each trimmed by
          // TRIP_MARGIN_MILLIS at both ends. A stretch shorter than the two margins fails the
          // gapStart < gapEnd check and is dropped.
          long gapStart = 0L;
          for (Trip trip : validTrips) {
            long tripStart = trip.timestamp;
            if (tripStart >= nonTripCutoff) {
              break;
            }
            long gapEnd = tripStart - TRIP_MARGIN_MILLIS;
            if (gapStart < gapEnd) {
              gaps.add(new TimeRange(gapStart, gapEnd));
            }
            long tripEnd = trip.timestampEnd;
            // A trip whose end precedes its start is treated as ending at its start, so the next
            // gap never begins inside the trip's margin.
            if (tripEnd < trip.timestamp) {
              tripEnd = trip.timestamp;
            }
            gapStart = tripEnd + TRIP_MARGIN_MILLIS;
          }
          // This clamp comes after the trip walk, so only the final open-ended gap is limited by
          // maxCutoff.
          if (maxCutoff != -1L) {
            nonTripCutoff = Math.min(nonTripCutoff, maxCutoff);
          }
          // Adds what is left between the last considered trip and the cutoff, if anything.
          if (nonTripCutoff > gapStart) {
            gaps.add(new TimeRange(gapStart, nonTripCutoff));
          }
          for (TimeRange gap : gaps) {
            if (job.isCancelled()) {
              return GallevoWorker.Result.FAILURE;
            }
            database.deleteDataPoints(type, gap.start, gap.end, 2000);
          }
        }
      }
    }
    return GallevoWorker.Result.SUCCESS;
  }

}
