/*
 * Finishes a recorded trip after it ends. It can reclassify the trip's travel mode from a server
 * prediction and fetch posted speed limits when an overspeeding detector needs them. It can also
 * replay stored sensor data through a detector session, and in the end it marks the trip analyzed
 * and scores it. analyzeTrip drives the flow and must run first on an instance, because it sets
 * the context, preferences and cancellation job that replayData, shouldReplay and markAnalyzed
 * read. Network calls and runBlocking waits happen on the calling thread. A false result comes
 * from the early returns, where this call did not mark the trip analyzed.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.os.Looper;

import com.gallevo.sdk.cdetectorlib.CTripProcessor;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.SpeedLimitQueryPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.manager.DataPointListener;
import com.gallevo.sdk.manager.DetectorSession;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.HttpFunctions;
import com.gallevo.sdk.utilities.HttpResponse;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostTripAnalyzer {

    private final String kLogTag = "PostTripAnalyzer";
    private Context context;
    private GallevoPreferences sdk;
    private DetectorSession detector;
    /**
     * Null unless replayData creates it. That happens only when a listed overspeeding detector is
     * enabled or PGR computation is on; otherwise the processor receives null for motion.
     */
    private DataPointIterator<Motion> motionBuffer = null;
    /**
     * Set whenever replayData replays at all, because both the registerHF branch and the PGR
     * branch create it if it is missing.
     */
    private GpsBuffer<HighFreqGps> gpsBuffer = null;
    private EventActionMapper replayer;
    /**
     * Cancellation job from analyzeTrip. It is polled before the prediction fetch, before the
     * speed limit request and before each request attempt.
     */
    private kotlinx.coroutines.Job scope;

    /**
     * The state is set to ANALYZED before scoring and before updateTrip, so the stored row carries
     * both. The recorded latency is now minus the trip end in milliseconds; an end at 1,000,000
     * analyzed at 1,030,000 records 30,000. It reads analyzer.context, so analyzeTrip must already
     * have set it.
     */
    static void markAnalyzed(PostTripAnalyzer analyzer, DataStore dataStoreObj, Trip trip) {
        trip.state = Trip.TripStatus.ANALYZED;
        SdkUtils.scoreTrip(analyzer.context, trip, dataStoreObj);
        dataStoreObj.updateTrip(trip);

        String driverId = GallevoPreferences.getInstance(analyzer.context).getDriverId();

        GallevoImpl.getInstance(analyzer.context)
                .getDebugDataManager()
                .saveTripInternalData("tripAnalysisLatency", Clock.now() - trip.timestampEnd);
        ManagerFacade.startTrip(analyzer.context, trip, driverId);
    }

    /**
     * True only when the misc block exists, computePgrDistance is exactly TRUE (null counts as
     * off) and background mode is enabled. It reads the sdk field, which analyzeTrip sets.
     */
    private boolean shouldReplay() {
        MiscSdkConfig misc = GallevoPreferences.getInstance(context).getSdkConfig().misc;
        return (
            misc != null &&
            Boolean.TRUE.equals(misc.computePgrDistance) &&
            SdkHelper.isBackgroundEnabled(sdk.getSdkConfig())
        );
    }

    final void replayData(
        DataStore dataStoreObj,
        Trip trip,
        byte[] speedLimitData,
        boolean registerHF
    ) {
        // Replays when the caller asks for event detection (registerHF) or when PGR distance is
        // configured. Otherwise nothing is replayed and the trip gets pgrDistance -1.
        if (registerHF || shouldReplay()) {
            Logger.d(
                kLogTag,
                "replayDataToTripProcessor",
                "Replaying data for post trip analysis"
            );
            // A new detector session for each replay, shared by the event mapper, the PGR
            // computation and the processor below.
            this.detector = DetectorSession.create(
                dataStoreObj,
                GallevoImpl.getInstance(context).getScheduler(),
                context
            );
            if (registerHF) {
                SdkConfig sdkConfig =
                    GallevoPreferences.getInstance(context).getSdkConfig();
                replayer =
                    new EventActionMapper(
                        context,
                        dataStoreObj,
                        LocalBroadcaster.getInstance(context),
                        sdkConfig,
                        detector
                    );
                // speedLimitData may be null here, because the timeout branch of analyzeTrip
                // replays without speed limits.
                replayer.startSpeedingEventDetection(speedLimitData, trip.timestamp);

                List<EnabledEventDetector> eventDetectors = DetectorSelector.selectDetectors(
                    context,
                    sdkConfig
                );
                // Ids that count as an overspeeding detector when deciding whether motion data is
                // needed: three from the native library plus the fixed sdk_speeding_v1.
                ArrayList<String> overspeedingDetectors = new ArrayList<>();
                overspeedingDetectors.add(
                    cdetectorlibJNI.getOverspeedingDetectorV1ExternalId()
                );
                overspeedingDetectors.add(
                    cdetectorlibJNI.getOverspeedingDetectorNoPostedSpeedsV1Id()
                );
                overspeedingDetectors.add(
                    cdetectorlibJNI.getOverspeedingDetectorPostedSpeedsV1Id()
                );
                overspeedingDetectors.add("sdk_speeding_v1");

                Boolean detectOverspeeding = Boolean.FALSE;
                // The labelled break leaves both loops at the first match. For example, an enabled
                // OverSpeeding detector with id sdk_speeding_v1 sets the flag and ends the scan,
                // while a detector of another event type is skipped whatever its id.
                out:
                for (EnabledEventDetector eventDetector : eventDetectors) {
                    if (!(eventDetector.eventType == EventType.OverSpeeding)) {
                        continue;
                    }
                    for (String detectorId : overspeedingDetectors) {
                        if (detectorId.equals(eventDetector.eventDetectorId)) {
                            detectOverspeeding = Boolean.TRUE;
                            break out;
                        } else {
                            continue;
                        }
                    }
                }
                if (detectOverspeeding) {
                    motionBuffer =
                        new DataPointIterator<>(
                            dataStoreObj,
                            Motion.class,
                            trip.timestamp,
                            trip.timestampEnd,
                            2000
                        );
                }
                // GPS for the window from trip.timestamp to trip.timestampEnd is loaded in this
                // branch regardless of the detector list.
                gpsBuffer =
                    new GpsBuffer<>(
                        dataStoreObj,
                        trip.timestamp,
                        trip.timestampEnd,
                        2000,
                        false,
                        HighFreqGps.class
                    );
            }
            if (shouldReplay()) {
                // The null checks reuse buffers already built in the registerHF branch instead of
                // creating a second buffer over the same range.
                if (gpsBuffer == null) {
                    gpsBuffer =
                        new GpsBuffer<>(
                            dataStoreObj,
                            trip.timestamp,
                            trip.timestampEnd,
                            2000,
                            false,
                            HighFreqGps.class
                        );
                }
                if (motionBuffer == null) {
                    motionBuffer =
                        new DataPointIterator<>(
                            dataStoreObj,
                            Motion.class,
                            trip.timestamp,
                            trip.timestampEnd,
                            2000
                        );
                }
                // PGR computation starts before onTripStart and is finished after onTripEnd, so it
                // brackets all the replayed data.
                detector.startPgrComputation();
            }
            detector.onTripStart(
                trip.timestamp,
                trip.tripStartReason,
                null,
                false,
                false,
                false
            );
            // Only the motion and GPS iterators feed the processor, and the other sources are
            // null. motionBuffer may itself be null.
            SensorDataProcessor processor = new DataPointListener(
                null,
                detector,
                Collections.emptyList()
            );
            // The replaying flag is on only around process, so onTripStart and onTripEnd run with
            // it off.
            detector.setReplaying(true);
            processor.process(
                null,
                motionBuffer,
                null,
                gpsBuffer
            );
            detector.setReplaying(false);

            // The buffer's current point, if there is a buffer, is passed as the end location.
            detector.onTripEnd(
                trip.timestampEnd,
                gpsBuffer != null ? gpsBuffer.getCurrent() : null,
                SdkUtils.parseTripEndReason(trip.tripEndReason)
            );
            CTripProcessor tripProcessor = detector;
            // Stays -1 unless PGR is on and the fraction is non-negative. For example, a fraction
            // of 0.25 on a trip distance of 12,000 gives 3,000, while any negative fraction leaves
            // -1.
            double pgrDistance = -1;
            if (shouldReplay()) {
                double pgrFraction = tripProcessor.getPgrInfo().getFraction();
                // Only fractions strictly between -1 and 0 are logged. -1 itself is not logged,
                // and every negative value still leaves pgrDistance at -1.
                if (pgrFraction < 0 && pgrFraction > -1) {
                    Logger.d(kLogTag, "computePgrDistance", "Unexpected pgr fraction value %f", pgrFraction);
                }
                if (!(pgrFraction < 0)) {
                    pgrDistance = pgrFraction * trip.distance;
                }
            }
            trip.pgrDistance = pgrDistance;
            if (shouldReplay()) {
                detector.finishPgrComputation();
            }
            // Stops event detection at the trip end time, matching the start at trip.timestamp.
            if (registerHF) {
                replayer.stopEventDetection(trip.timestampEnd);
            }
        } else {
            trip.pgrDistance = -1;
        }

    }

    /**
     * Saves non-null speed limit data under the trip start time and then replays with event
     * detection on. A null array skips the save but still replays.
     */
    void replayWithSpeedLimits(byte[] speedLimitData, DataStore dataStore, Trip trip) {
        if (speedLimitData != null) {
            dataStore.saveSpeedLimitData(new SpeedLimitDataPoint(trip.timestamp, speedLimitData));
        }
        // Replays the trip's data to the trip processor.
        replayData(dataStore, trip, speedLimitData, true);

    }

    /**
     * Each call rebinds context, scope and sdk on this instance and stores the trip's vehicle type
     * in preferences before any check, so even an invalid trip updates it.
     */
    public boolean analyzeTrip(
        Context ctx,
        DataStore dataStore,
        Trip trip,
        boolean isInForeground,
        DvpPredictionFetcher dvpPredictionFetcher,
        ReservedHolder reservedHolder,
        kotlinx.coroutines.Job scope
    ) {
        // The method blocks on runBlocking and on HTTP calls, so it asserts it runs on neither the
        // main looper nor the background handler looper.
        SdkUtils.assertNotOnLooper(Looper.getMainLooper());
        SdkUtils.assertNotOnLooper(BackgroundHandlers.getLooper());

        this.context = ctx.getApplicationContext();
        this.scope = scope;
        this.sdk = GallevoPreferences.getInstance(context);
        this.sdk.setCurrentVehicleType(trip.vehicleType);

        Logger.d(kLogTag,
                "analyzeTrip",
                "Post trip analysis for trip: %d",
                trip.timestamp
        );

        // Invalid trips are scored and marked analyzed right away, with no prediction, speed limit
        // lookup, replay or ManagerFacade.startTrip.
        if (!trip.isValid) {
            GallevoHandlerDispatcher.getOrCreate(ctx).runBlocking(
                    () -> {
                        trip.state = Trip.TripStatus.ANALYZED;
                        dataStore.updateTrip(trip);
                        SdkUtils.scoreTrip(ctx, trip, dataStore);
                        return null;
                    }
            );
            return true;
        }

        // Trips older than 24 hours are marked analyzed without further processing.
        if (Clock.now() - trip.timestamp < 86400000L) {
            // Only get dvp prediction if the trip is a drive.
            TripDetectionSdkConfig tripDetectionConfig = sdk.getSdkConfig().tripDetection;
            boolean isDvpEligible = false;
            // Prediction needs the dvpConfig block and a trip already typed Drive. Both config
            // flags must be exactly TRUE, and the first TripAdditionalInfo returned for the trip
            // window must carry DVP features.
            if (tripDetectionConfig != null && tripDetectionConfig.dvpConfig != null) {
                ArrayList<TripAdditionalInfo> tripAdditionalInfos =
                        (ArrayList<TripAdditionalInfo>) dataStore.getDataPoints(
                                TripAdditionalInfo.class,
                                trip.timestamp,
                                trip.timestampEnd,
                                1
                        );

                isDvpEligible = trip.tripTypeV2 == TravelMode.Drive
                                && Boolean.TRUE.equals(tripDetectionConfig.dvpConfig.enableFeatureGeneration)
                                && Boolean.TRUE.equals(tripDetectionConfig.dvpConfig.isProd)
                                && !tripAdditionalInfos.isEmpty()
                                && tripAdditionalInfos.get(0).tripFeaturesForDvp != null;
            }

            if (isDvpEligible) {

                // Cancellation is checked before the network fetch. Returning false here leaves
                // the trip unmarked.
                if (scope.isCancelled()) {
                    return false;
                }

                JSONObject dvpResponseJson = null;
                boolean dvpFetchFailed = false;
                // An IllegalArgumentException from the fetcher only skips the prediction, and
                // analysis continues with the existing travel mode. A null result, by contrast,
                // ends the call with false.
                try {
                    dvpResponseJson = dvpPredictionFetcher.fetchDvpPrediction(context, dataStore, trip);
                } catch (IllegalArgumentException ignored) {
                    dvpFetchFailed = true;
                }

                if (!dvpFetchFailed) {
                    if (dvpResponseJson == null) { return false; }

                    // A response flagged networkCallDisabledInManifest is ignored. optBoolean
                    // gives false when the key is absent, so a normal response is processed.
                    if (!dvpResponseJson.optBoolean("networkCallDisabledInManifest")) {
                        try {
                            TravelMode predictedTravelMode;
                            // Codes -1 to 6 map to travel modes, and any other code sets
                            // tripTypeV2 to null. For example, 3 gives Bicycle.
                            switch(dvpResponseJson.getInt("dvp_classification")) {
                                case -1:
                                    predictedTravelMode = TravelMode.Invalid;
                                    break;
                                case 0:
                                    predictedTravelMode = TravelMode.Drive;
                                    break;
                                case 1:
                                    predictedTravelMode = TravelMode.Driver;
                                    break;
                                case 2:
                                    predictedTravelMode = TravelMode.Passenger;
                                    break;
                                case 3:
                                    predictedTravelMode = TravelMode.Bicycle;
                                    break;
                                case 4:
                                    predictedTravelMode = TravelMode.Transit;
                                    break;
                                case 5:
                                    predictedTravelMode = TravelMode.HighSpeedVehicle;
                                    break;
                                case 6:
                                    predictedTravelMode = TravelMode.Motorcycle;
                                    break;
                                default:
                                    predictedTravelMode = null;
                                    break;
                            }
                            // The new mode is saved before model_id is read. A response without
                            // model_id therefore keeps the updated type but writes no detector
                            // info, and the JSONException is only logged.
                            trip.tripTypeV2 = predictedTravelMode;
                            dataStore.updateTrip(trip);
                            String modelId = dvpResponseJson.getString("model_id");
                            long detectionStartTimestamp = trip.timestamp;
                            // The record is keyed to the trip start and marks the model as
                            // server-side, with the returned model id.
                            DetectorInfo detectorInfo = new DetectorInfo(cdetectorlibJNI.getDvpDetectorV3Id(), detectionStartTimestamp, true);
                            detectorInfo.modelEnvironment = ConnectionSide.Server;
                            detectorInfo.modelId = modelId;
                            dataStore.saveDetectorInfo(detectorInfo);
                        } catch (JSONException e) {
                            Logger.d(kLogTag, "processDvpResponse", "JsonException: " + e.getMessage());
                        }
                    }
                }
            }

            boolean tripSaved;
            byte[] speedLimitData = null;

            final SdkConfig sdkConfig = GallevoPreferences.getInstance(context).getSdkConfig();
            final SensorDataStore sensorDataStore = SensorDataStore.getInstance(context);

            // Set if any selected detector is an overspeeding one. The loop does not stop early,
            // which does not change the result.
            boolean areEventDetectorsEnabled = false;
            for (EnabledEventDetector enabledEventDetector : DetectorSelector.selectDetectors(context, sdkConfig)) {
                if (enabledEventDetector.eventType == EventType.OverSpeeding){
                    areEventDetectorsEnabled = true;
                }
            }

            // Speeding detection needs both an enabled overspeeding detector and
            // OverSpeedingDetector.isUsable. Otherwise the trip goes through TripSaveTask with no
            // speed limit work.
            if (areEventDetectorsEnabled && OverSpeedingDetector.isUsable(sensorDataStore)) {
                Logger.d(
                        kLogTag,
                        "detectSpeedingEvents",
                        "Performing speeding detection for trip: %d", trip.timestamp
                );

                ArrayList<TripTrail> tripTrail = (ArrayList<TripTrail>) SdkUtils.getTripTrailWithEdges(dataStore, trip.timestamp, trip.timestampEnd);
                // An empty trail gives no query points, so the trip goes through TripTask without
                // a speed limit request.
                if (tripTrail.isEmpty()) {
                    Logger.d(kLogTag, "detectSpeedingEvents", "No trip trail point found");
                    GallevoHandlerDispatcher.getOrCreate(context).runBlocking(new TripTask(this, dataStore, trip));
                    tripSaved = true;
                } else {
                    boolean shouldUsePostedSpeedLimit = false;

                    // Posted speed limits are needed as soon as one overspeeding detector reports
                    // eventDetectorNeedsSpeedingData.
                    for (EnabledEventDetector enabledEventDetector : DetectorSelector.selectDetectors(context, sdkConfig)) {
                        if (enabledEventDetector.eventType == EventType.OverSpeeding &&
                                cdetectorlibJNI.eventDetectorNeedsSpeedingData(
                                        enabledEventDetector.eventDetectorId)) {
                            shouldUsePostedSpeedLimit = true;
                            break;
                        }
                    }

                    if (shouldUsePostedSpeedLimit) {
                        if (scope.isCancelled()) {
                            return false;
                        }
                        // Speed limits are requested only in the foreground. In the background,
                        // speedLimitData stays null and the call returns false below.
                        if (isInForeground) {
                            GallevoPreferences preferences = GallevoPreferences.getInstance(this.context);
                            String sdkKey = preferences.getGallevoConfiguration().getSdkKey();
                            try {
                                JSONObject request = new JSONObject();
                                request.put("timestamp", trip.timestamp);
                                request.put("driver_id", preferences.getDriverId());
                                // Query points come from the trip window and its trail. Each one
                                // is sent with its position, timestamp, bearing and raw speed.
                                List<SpeedLimitQueryPoint> queryPoints = SdkUtils.getSpeedLimitQueryPoints(
                                        dataStore, trip.timestamp, trip.timestampEnd, tripTrail);
                                JSONArray queryPointsJson = new JSONArray();
                                for (SpeedLimitQueryPoint point : queryPoints) {
                                    JSONObject pointJson;
                                    try {
                                        pointJson = new JSONObject();
                                        pointJson.put("latitude", point.latitude);
                                        pointJson.put("longitude", point.longitude);
                                        pointJson.put("speed_limit_begin_timestamp", point.timestamp);
                                        pointJson.put("course", point.bearing);
                                        pointJson.put("raw_speed", point.speed);
                                    } catch (JSONException ignored) {
                                        // A point that fails to serialize is still passed to put,
                                        // as null, rather than skipped.
                                        pointJson = null;
                                    }
                                    queryPointsJson.put(pointJson);
                                }
                                request.put("speed_limit_query_points", queryPointsJson);
                                JSONArray trailJson = new JSONArray();
                                for (TripTrail trail : tripTrail) {
                                    trailJson.put(trail.toJson());
                                }
                                request.put("trail", trailJson);
                                // Up to three attempts while the scope is still active.
                                for (int attempt = 0; attempt < 3 && !this.scope.isCancelled(); attempt++) {
                                    HttpResponse response = HttpFunctions.postObject("speedLimit",
                                            this.context, "/v2/posted_speed_limit", request, sdkKey);
                                    // Status 200 takes the body as the speed limit data. Status
                                    // 204 or 99 stores an empty array, which still counts as
                                    // fetched, and any other status tries again. For example, 500,
                                    // 500, 204 ends with an empty array, while three 500s leave
                                    // null and the call returns false.
                                    int statusCode = response.statusCode;
                                    if (statusCode == 200) {
                                        speedLimitData = response.body;
                                        break;
                                    }
                                    if (statusCode == 204 || statusCode == 99) {
                                        speedLimitData = new byte[0];
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.e("SpeedLimitFetcher", "getSpeedLimits",
                                        "getSpeedLimit error:" + e.getMessage());
                            }
                        }
                        // Null here covers a background run, exhausted attempts, a cancelled scope
                        // and a JSON build error.
                        if (speedLimitData == null) {
                            return false;
                        }

                        Logger.d(kLogTag,
                                "detectSpeedingEvents",
                                "Data fetched for speed limit query points");
                        // The replay with the fetched data is handed to BackgroundHandlers.post
                        // through TripDataTask, and this call then goes on to markAnalyzed.
                        BackgroundHandlers.post(context, new TripDataTask(this, speedLimitData, dataStore, trip));
                    } else {
                        Logger.d(kLogTag,
                                "detectSpeedingEvents",
                                "Posted speed limit is not enabled in sdk config"
                        );
                        // Without a detector that needs posted speeds, no request is sent and the
                        // trip goes through SaveTripTask.
                        GallevoHandlerDispatcher.getOrCreate(context).runBlocking(new SaveTripTask(this, dataStore, trip));
                    }
                    tripSaved = true;
                }
            } else {
                Logger.d(
                        kLogTag,
                        "detectSpeedingEvents",
                        "Overspeeding is not enabled in event detection sdk config"
                );
                GallevoHandlerDispatcher.getOrCreate(context).runBlocking(new TripSaveTask(this, dataStore, trip));
                tripSaved = true;
            }
            // Each path that reaches this point has set tripSaved, so the trip is scored and
            // marked analyzed in one blocking call.
            if (tripSaved) {
                GallevoHandlerDispatcher.getOrCreate(ctx).runBlocking(
                        () -> {
                            markAnalyzed(this, dataStore, trip);
                            return null;
                        }
                );
                return true;
            }
        } else {
            Logger.d(kLogTag, "analyzeTrip", "Marking the trip as analyzed because of timeout");

            // Timed-out trips skip the prediction and the speed limit lookup. A Drive trip still
            // gets a server DVP detector record with model id Unknown, and the data is replayed
            // without speed limits before marking, all inside one blocking call.
            GallevoHandlerDispatcher.getOrCreate(ctx).runBlocking(
                    () -> {
                        if (trip.tripTypeV2 == TravelMode.Drive) {
                            DetectorInfo detectorInfo =
                                    new DetectorInfo(
                                            cdetectorlibJNI.getDvpDetectorV3Id(),
                                            trip.timestamp,
                                            true);
                            detectorInfo.modelEnvironment = ConnectionSide.Server;
                            detectorInfo.modelId = "Unknown";
                            dataStore.saveDetectorInfo(detectorInfo);
                        }

                        replayWithSpeedLimits(null, dataStore, trip);

                        markAnalyzed(this, dataStore, trip);
                        return null;
                    }
            );
            return true;
        }

        return false;
    }
}
