/*
 * Uploads crash-related sensor data and accident summaries for trips that have pending collision
 * requests, with one request per trip timestamp and data type. saveNewCollisionRequests stores
 * those requests. upload reads them all and splits off requests whose timestamp matches a stored
 * PartialTrip; the rest go through uploadForEndedTrips, which walks the matching trips twice,
 * first for accident summaries and then for the other data types. Each pass builds a
 * TripRequestUploader that reads data points in a time window, sends them through the SqsUploader,
 * and then either deletes the request or moves its watermark. ActiveTripUploader sends a single
 * accident summary while its trip is still open.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.CollisionRequest;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.detection.AccidentSummaryUploader;
import com.gallevo.sdk.detection.CollisionOrder;
import com.gallevo.sdk.detection.CollisionUploadRequestDataStore;
import com.gallevo.sdk.detection.DataCallback;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.SdkDataType;
import com.gallevo.sdk.detection.SqsUploader;
import com.gallevo.sdk.services.GallevoWorker.Result;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.DetectorDefaults;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.LongRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kotlinx.coroutines.Job;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollisionUploader {
    /**
     * Shared instance read by getInstance. setInstance may replace it, including with null, in
     * which case getOrCreateInstance builds a new one on its next call.
     */
    private static CollisionUploader instance;

    private CollisionUploader() {}

    /**
     * Fixed order in which TripRequestUploader.upload walks data types and
     * saveNewCollisionRequests creates requests. AccidentSummary comes first, but upload handles
     * it apart from the windowed point uploads.
     */
    private static final List<SdkDataType> uploadDataTypes =
            CollectionsKt.listOf(SdkDataType.AccidentSummary,
                    SdkDataType.AccidentMotion,
                    SdkDataType.AccidentRawAccelerometer,
                    SdkDataType.Barometer,
                    SdkDataType.GPS,
                    SdkDataType.Motion);

    public static List<SdkDataType> getUploadDataTypes() {
        return uploadDataTypes;
    }

    public static void setInstance(CollisionUploader _instance) {
        instance = _instance;
    }

    public static CollisionUploader getInstance() {
        return instance;
    }

    public static CollisionUploader getOrCreateInstance() {
        CollisionUploader uploader = getInstance();
        if (uploader == null) {
            uploader = new CollisionUploader();
            setInstance(uploader);
        }
        return uploader;
    }

    /**
     * Handles one trip's requests. The data sent runs from a per-type watermark up to
     * uploadEndTimestamp, and isImmediate decides whether finished requests are kept (open trip)
     * or deleted (ended trip).
     */
    private static final class TripRequestUploader {
        @NotNull private final Context context;
        @NotNull private final DataStore dataStore;
        @NotNull private final Trip trip;
        @NotNull private final List<CollisionRequest> requests;
        @NotNull private final Job coroutineJob;
        @Nullable private final ClientSnapshot snapshot;
        private final boolean isImmediate;

        /**
         * Upper bound of every read. For an immediate upload it is the clock time at construction,
         * so points recorded afterwards wait for a later run; otherwise it is the trip's end
         * decision time.
         */
        private final long uploadEndTimestamp;

        public TripRequestUploader(@NotNull Context context,
                @NotNull DataStore dataStore, @NotNull Trip trip,
                @NotNull List<CollisionRequest> requests, @NotNull Job coroutineJob,
                @Nullable ClientSnapshot snapshot, boolean isImmediate) {
            this.context = context;
            this.dataStore = dataStore;
            this.trip = trip;
            this.requests = requests;
            this.coroutineJob = coroutineJob;
            this.snapshot = snapshot;
            this.isImmediate = isImmediate;
            this.uploadEndTimestamp =
                    isImmediate ? Clock.now() : trip.tripEndDecisionTimestamp;
        }

        /**
         * Reads every point of the request's type from fromTimestamp to uploadEndTimestamp and
         * tries to send them up to three times; a return of -1 from uploadDataPoints counts as a
         * failed try. On success, the uploaded-till timestamp decides the outcome. An immediate
         * upload only moves the watermark. An ended trip deletes the request when the upload
         * reached the last point read; otherwise it stores the watermark so the next run starts
         * there. Example: points at 100, 200 and 300 with uploaded-till 200 leave watermark 200
         * and keep the request.
         */
        @NotNull
        private Result uploadRequest(CollisionRequest request,
                long fromTimestamp, @NotNull SqsUploader uploader) {
            SdkDataType dataType = request.getDataType();
            long requestTimestamp = request.getTimestamp();
            ArrayList<? extends DataPoint> dataPoints = dataStore.getDataPoints(
                    DataTypeMapper.toDataClass(dataType),
                    fromTimestamp, uploadEndTimestamp, -1);
            // Nothing is left in the window. For an ended trip the request counts as complete and
            // is removed; an active trip keeps it for data recorded later.
            if (dataPoints.isEmpty()) {
                if (!isImmediate) {
                    dataStore.getCollisionRequestStore().deleteRequest(
                            request.getTimestamp(), request.getDataType());
                }
                return Result.SUCCESS;
            }
            int attempts = 0;
            while (attempts < 3) {
                // Cancellation is checked before each try, so a cancelled job returns FAILURE
                // without sending anything.
                if (coroutineJob.isCancelled()) return Result.FAILURE;
                long uploadedTimestamp = uploader.uploadDataPoints(dataPoints, coroutineJob);
                if (uploadedTimestamp == -1) {
                    attempts++;
                } else {
                    Logger.debug("CollisionUploader$TripRequestUploader", "uploadRequest",
                            "Uploaded collision data for: " + request
                            + ", till: " + uploadedTimestamp);
                    if (isImmediate) {
                        dataStore.getCollisionRequestStore().updateUploadWatermark(
                            requestTimestamp, dataType, uploadedTimestamp);
                    } else if (uploadedTimestamp
                            == CollectionsKt.last(dataPoints).timestamp) {
                        Logger.debug("CollisionUploader$TripRequestUploader", "uploadRequest",
                                "Deleting request: " + request);
                        dataStore.getCollisionRequestStore().deleteRequest(
                            requestTimestamp, dataType);
                    } else {
                        dataStore.getCollisionRequestStore().updateUploadWatermark(
                                requestTimestamp, dataType, uploadedTimestamp);
                    }
                    return Result.SUCCESS;
                }
            }
            // Three failed tries give RETRY, which upload hands straight back to its caller,
            // stopping the remaining data types.
            if (attempts == 3) {
                Logger.debug("CollisionUploader$TripRequestUploader", "uploadRequest",
                        "Collision upload attempts exhausted, skipping upload.");
                return Result.RETRY;
            }
            return Result.SUCCESS;
        }

        /**
         * Walks the upload data types in order and takes the first request of each type from the
         * list. Each window starts at the largest of the snapshot's watermark, the request's trip
         * timestamp and the request's own watermark: with 100, 500 and 0 it starts at 500. Nothing
         * is sent when that start is not below uploadEndTimestamp. The first non-success result is
         * returned at once, and a null snapshot returns FAILURE before any work.
         */
        @NotNull
        public final Result upload(@NotNull SqsUploader uploader) {
            if (snapshot == null) {
                return Result.FAILURE;
            }
            for (SdkDataType dataType : getUploadDataTypes()) {
                if (coroutineJob.isCancelled()) {
                    return Result.FAILURE;
                }

                CollisionRequest request = null;
                for (CollisionRequest r : requests) {
                    if (r.getDataType() == dataType) {
                        request = r;
                        break;
                    }
                }

                if (request == null) {
                    continue;
                }

                // Accident summaries are sent here only for ended trips. An immediate uploader
                // skips them and leaves the request in the store.
                if (dataType == SdkDataType.AccidentSummary) {
                    if (!isImmediate) {
                        uploadAccidentSummaries(request);
                    }
                    continue;
                }

                long uploadWatermark = snapshot.getUploadWatermark(request.getDataType());
                uploadWatermark = Math.max(uploadWatermark, request.getTimestamp());
                uploadWatermark = Math.max(uploadWatermark, request.getUploadWatermark());
                if (uploadWatermark < uploadEndTimestamp) {
                    Result result = uploadRequest(request, uploadWatermark, uploader);
                    if (!result.isSuccess()) {
                        return result;
                    }
                }
            }
            return Result.SUCCESS;
        }


        /**
         * Uploads prod accident events and near-accident events that come after the first in
         * their collision order, in time order, from the request watermark (never earlier than
         * the trip start) to the window end. The watermark
         * advances after each sent event. The first failure stops the loop and keeps the request,
         * so the next run resumes from the last sent event. The request is deleted only when every
         * event went out, including when there were none.
         */
        public final void uploadAccidentSummaries(@NotNull CollisionRequest request) {
            // Both queries start at the later of the stored watermark and the trip start, so a
            // fresh request with watermark 0 reads from the trip start.
            List<Event> accidentSummariesForEndedTrip = dataStore.getEventsOfType(
                        Math.max(request.getUploadWatermark(), trip.timestamp),
                        uploadEndTimestamp, EventType.Accident, -1)
                    .stream()
                    .filter(event -> event.prod).collect(Collectors.toList());
            List<Event> nearAccidentSummariesForEndedTrip = dataStore.getEventsOfType(
                        Math.max(request.getUploadWatermark(), trip.timestamp),
                        uploadEndTimestamp, EventType.NearAccident, -1)
                    .stream()
                    .filter(event ->
                        CollisionOrder.fromEvent(DetectorDefaults.toCollisionEvent(event))
                                .isAfterFirst())
                    .collect(Collectors.toList());

            List<Event> eventsToUpload = new ArrayList<>(
                    CollectionsKt.plus(accidentSummariesForEndedTrip, nearAccidentSummariesForEndedTrip));
            // Accidents and near accidents are merged and sorted by time, so the watermark only
            // moves forward as events go out.
            eventsToUpload.sort(Comparator.comparingLong(event -> event.timestamp));
            boolean allUploaded = true;
            for (Event event : eventsToUpload) {
                boolean result = uploadAccidentSummary(event);
                if (!result) {
                    allUploaded = false;
                    break;
                }
                Logger.debug("CollisionUploader$TripRequestUploader",
                        "uploadAccidentSummaryForEndedTrip",
                        "Successfully uploaded accident summary for event: " + event + " in trip: " +
                        trip.timestamp);
                dataStore.getCollisionRequestStore().updateUploadWatermark(request.getTimestamp(),
                    SdkDataType.AccidentSummary, event.timestamp);
            }

            if (allUploaded) {
                dataStore.getCollisionRequestStore().deleteRequest(request.getTimestamp(),
                    SdkDataType.AccidentSummary);
            }
        }


        /**
         * Builds a fresh SqsUploader from the context for every event and returns false if it
         * cannot be created. Otherwise it returns the result of AccidentSummaryUploader.run, which
         * also receives isImmediate and the job.
         */
        public final boolean uploadAccidentSummary(@NotNull Event event) {
            SqsUploader sqsUploader = SqsUploader.create(context);
            AccidentSummaryUploader uploader;
            if (sqsUploader == null) {
                Logger.debug("AccidentSummaryUploadTask$Companion", "create",
                        "Cannot create uploader");
                uploader = null;
            } else {
                uploader = new AccidentSummaryUploader(context, dataStore, trip, sqsUploader);
            }
            if (uploader == null) {
                return false;
            }
            return uploader.run(event, isImmediate, coroutineJob);
        }
    }

    /**
     * Loads every trip between the smallest and largest request timestamps and processes them in
     * two passes. The first pass sends accident summaries for each trip that has an
     * AccidentSummary request with its exact timestamp; its outcome does not affect the returned
     * result. The second pass runs the other data types per trip, and the first non-success result
     * ends the method. A trip with no matching requests yields SUCCESS from upload unless the
     * snapshot is null.
     */
    @NotNull
    private Result uploadForEndedTrips(List<CollisionRequest> requests, @NotNull
            DataStore dataStore, @NotNull SqsUploader uploader, @NotNull Job coroutineJob,
            @NotNull Context context) {
        // An empty list would leave minRequest null below, so the method returns early.
        if (requests.isEmpty()) {
            return Result.SUCCESS;
        }

        CollisionRequest minRequest = null;
        for (CollisionRequest r : requests) {
            if (minRequest == null || minRequest.getTimestamp() > r.getTimestamp()) {
                minRequest = r;
            }
        }
        long minRequestTimestamp = minRequest.getTimestamp();

        CollisionRequest maxRequest = null;
        for (CollisionRequest r : requests) {
            if (maxRequest == null || maxRequest.getTimestamp() < r.getTimestamp()) {
                maxRequest = r;
            }
        }
        long maxRequestTimestamp = maxRequest.getTimestamp();

        ArrayList<Trip> tripList = dataStore.getDataPoints(Trip.class,
                minRequestTimestamp, maxRequestTimestamp, -1);
        // One snapshot is read and shared by every trip uploader in this run.
        ClientSnapshot snapshot = dataStore.getClientSnapshot();
        Result result = Result.SUCCESS;

        for (Trip trip : tripList) {
            CollisionRequest summaryRequest = null;
            for (CollisionRequest r : requests) {
                if (r.getTimestamp() == trip.timestamp &&
                        r.getDataType() == SdkDataType.AccidentSummary) {
                    summaryRequest = r;
                    break;
                }
            }
            if (summaryRequest != null) {
                Logger.debug("CollisionUploader", "uploadDataForEndedTrips",
                        "Uploading Accident Summary for " + summaryRequest);
                // An empty request list is enough here because only uploadAccidentSummaries is
                // called, and it takes the request directly.
                TripRequestUploader tripUploader = new TripRequestUploader(context, dataStore, trip,
                        Collections.emptyList(), coroutineJob, snapshot, false);
                tripUploader.uploadAccidentSummaries(summaryRequest);
            }
        }

        List<CollisionRequest> otherRequests = requests.stream()
                .filter(r -> r.getDataType() != SdkDataType.AccidentSummary)
                .collect(Collectors.toList());
        for (Trip trip : tripList) {
            List<CollisionRequest> tripRequests = otherRequests.stream()
                    .filter(r -> r.getTimestamp() == trip.timestamp)
                    .collect(Collectors.toList());
            TripRequestUploader tripUploader = new TripRequestUploader(context, dataStore, trip,
                    tripRequests, coroutineJob, snapshot, false);
            result = tripUploader.upload(uploader);
            if (!result.isSuccess()) {
                return result;
            }
        }
        return result;
    }

    /**
     * Reads all stored requests and takes the timestamp of the last one returned; if a PartialTrip
     * is stored at that timestamp, the trip is treated as open. Requests with earlier timestamps
     * go through the ended-trip path first. Only if that succeeds and the job is not cancelled are
     * the open trip's requests sent, using an immediate uploader and a fresh snapshot. Without
     * such a partial trip, every request goes through the ended-trip path.
     */
    @NotNull
    public Result upload(@NotNull Context context, @NotNull DataStore dataStore,
                         @NotNull Job coroutineJob, @NotNull SqsUploader uploader) {
        Logger.debug("CollisionUploader", "upload",
                "Collision uploader running");

        List<CollisionRequest> requests =
                dataStore.getCollisionRequestStore().getAllRequests(null);
        if (requests.isEmpty()) {
            return Result.SUCCESS;
        }

        // The newest request may belong to a trip that is still in progress.
        long activeTripTimestamp = CollectionsKt.last(requests).getTimestamp();
        PartialTrip activeTrip =
                (PartialTrip) dataStore.findByTimestamp(PartialTrip.class, activeTripTimestamp);

        Result result;
        if (activeTrip != null) {
            List<CollisionRequest> endedRequests = requests;
            endedRequests = endedRequests.stream()
                    .filter(r -> r.getTimestamp() < activeTripTimestamp)
                    .collect(Collectors.toList());
            result = uploadForEndedTrips(endedRequests, dataStore, uploader, coroutineJob,
                    context);
            if (!result.isSuccess()) {
                return result;
            }

            // Cancellation between the two phases returns the ended-trip result, which is SUCCESS
            // at this point.
            if (coroutineJob.isCancelled()) {
                return result;
            }

            List<CollisionRequest> activeRequests = requests;
            activeRequests = activeRequests.stream()
                    .filter(r -> r.getTimestamp() == activeTripTimestamp)
                    .collect(Collectors.toList());
            TripRequestUploader tripRequestUploader = new TripRequestUploader(
                    context, dataStore, activeTrip, activeRequests, coroutineJob,
                    dataStore.getClientSnapshot(), true);
            return tripRequestUploader.upload(uploader);
        } else {
            result = uploadForEndedTrips(requests, dataStore, uploader, coroutineJob, context);
            return result;
        }
    }

    /**
     * Creates one request per upload data type for the trip, each with watermark 0. It skips types
     * that already have a request at that exact timestamp, and skips AccidentSummary when
     * manualTripAccidentOnly is set. A SQLiteConstraintException from an insert is logged and ends
     * the loop, so types after it in the list are not added in that call. The data store is marked
     * dirty whether or not anything was inserted.
     */
    public void saveNewCollisionRequests(@NotNull DataStore dataStore, long tripTimestamp,
            boolean manualTripAccidentOnly) {
        Logger.debug("CollisionUploader", "saveNewCollisionRequests",
                "Saving collision upload request for trip: " + tripTimestamp);
        try {
            CollisionUploadRequestDataStore requestDataStore =
                    dataStore.getCollisionRequestStore();
            List<CollisionRequest> existingRequests = requestDataStore.getAllRequests(
                    new LongRange(tripTimestamp, tripTimestamp));
            for (SdkDataType dataType : getUploadDataTypes()) {
                if (dataType == SdkDataType.AccidentSummary && manualTripAccidentOnly) {
                    continue;
                }

                boolean alreadyExists = false;
                for (CollisionRequest request : existingRequests) {
                    if (request.getDataType() == dataType) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) {
                    CollisionRequest collisionRequest = new CollisionRequest(tripTimestamp,
                            dataType, 0);
                    dataStore.getCollisionRequestStore().insertRequest(collisionRequest);
                }
            }
        } catch (SQLiteConstraintException sqe) {
            Logger.debug("CollisionUploader", "saveNewCollisionRequests",
                    "Cannot save duplicate collision requests for a trip: " + tripTimestamp);
        }
        dataStore.markDirty(true);
    }

    /**
     * Callback that sends the accident summary for one event while its trip is still open;
     * onResult expects the Job to run under. It does nothing when the trip has no AccidentSummary
     * request (watermark -1). It also does nothing when the watermark is not below the event's
     * time, which treats that event as already sent.
     */
    static final class ActiveTripUploader implements DataCallback {
        private final Context context;
        private final DataStore dataStore;
        private final long tripTimestamp;
        private final Event event;

        public ActiveTripUploader(@NotNull Context context, @NotNull DataStore dataStore,
                long tripTimestamp, @NotNull Event event) {
            this.context = context;
            this.dataStore = dataStore;
            this.tripTimestamp = tripTimestamp;
            this.event = event;
        }

        @Override
        public void onResult(Object dataObject) {
            Job coroutineJob = (Job)dataObject;
            long lastUpload = dataStore.getCollisionRequestStore().getUploadWatermark(
                    tripTimestamp, SdkDataType.AccidentSummary);
            if (lastUpload == -1) {
                Logger.debug("CollisionUploader$ActiveTripUploader", "run",
                        "No accident summary request found in db, returning");
                return;
            }

            if (lastUpload < event.timestamp) {
                // Partial trips are read from tripTimestamp to tripTimestamp + 1 and then matched
                // on the exact timestamp.
                ArrayList<PartialTrip> activePartialTrips = dataStore.getDataPoints(PartialTrip.class,
                        tripTimestamp, tripTimestamp + 1, -1);
                PartialTrip activePartialTrip = null;
                for (PartialTrip t : activePartialTrips) {
                    if (t.timestamp == tripTimestamp) {
                        activePartialTrip = t;
                        break;
                    }
                }

                if (activePartialTrip == null) {
                    Logger.debug("CollisionUploader$ActiveTripUploader", "run",
                            "No partial trip found, cannot upload accident summary for " +
                            "active trip");
                    return;
                }

                // A null snapshot is passed because uploadAccidentSummary never reads it; calling
                // upload on this uploader would return FAILURE.
                TripRequestUploader tripRequestUploader = new TripRequestUploader(context,
                         dataStore, activePartialTrip, Collections.emptyList(),
                        coroutineJob, null, true);
                boolean result = tripRequestUploader.uploadAccidentSummary(event);
                Logger.debug("CollisionUploader$ActiveTripUploader", "run", result
                        ? "Successfully uploaded immediate accident summary for event: " + event
                        : "Failed to upload immediate accident summary for event: " + event);
            } else {
                Logger.debug("CollisionUploader$ActiveTripUploader", "run",
                        "Accident summary was already uploaded for this event, returning");
            }
        }
    }
}
