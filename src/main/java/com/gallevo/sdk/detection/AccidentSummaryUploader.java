/*
 * Decides whether an accident event should lead to an accident summary upload for the current
 * trip, then builds the summary, shrinks it until its encoded size fits, and sends it. run is the
 * entry point. It checks the manifest upload switch, the event type, the SDK config and a per-type
 * timestamp limit before handing off to uploadSummary. uploadSummary calls trimSummary, which
 * calls fitsSizeLimit after each trimming step. A true result means nothing is left to do for this
 * event, whether it was uploaded or skipped on purpose; false means the attempt failed.
 */
package com.gallevo.sdk.detection;

import kotlin.collections.CollectionsKt;
import android.content.Context;

import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.CollisionSensorData;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.ConnectivityChecker;
import com.gallevo.sdk.utilities.DetectorDefaults;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlinx.coroutines.Job;

public final class AccidentSummaryUploader {
    public static final Companion COMPANION = new Companion();
    private final Context context;
    private final DataStore dataStore;
    private final Trip trip;
    private final SqsUploader uploader;

    public static final class Companion {
        private Companion() {
        }
    }

    public AccidentSummaryUploader(Context context, DataStore dataStore, Trip trip, SqsUploader sqsUploader) {
        this.context = context;
        this.dataStore = dataStore;
        this.trip = trip;
        this.uploader = sqsUploader;
    }

    /**
     * Removes data from the summary in a fixed order and rechecks the encoded size after each
     * step: the trip trail, then events older than TWENTY_MINS_MILLIS before the summary
     * timestamp, then all events, then GPS samples, and finally raw accelerometer and accident
     * motion together. The summary is changed in place, and summaries holds that same object, so
     * each recheck sees the edits. Returns null when the last step still does not fit.
     */
    private final AccidentSummary trimSummary(AccidentSummary accidentSummary) {
        List summaries = CollectionsKt.listOf(accidentSummary);
        if (fitsSizeLimit(summaries)) {
            return accidentSummary;
        }
        accidentSummary.tripTrail.clear();
        if (fitsSizeLimit(summaries)) {
            return accidentSummary;
        }
        final long cutoff = accidentSummary.timestamp - AccidentSummary.TWENTY_MINS_MILLIS;
        Iterable iterable = accidentSummary.events;
        List recentEvents = new ArrayList();
        // An event stamped exactly at the cutoff is kept because the test is >=. With summary
        // timestamp T, an event at T minus TWENTY_MINS_MILLIS survives and one a millisecond
        // earlier is dropped.
        for (Object next : iterable) {
            if (((Event) next).timestamp >= cutoff) {
                recentEvents.add(next);
            }
        }
        accidentSummary.events = recentEvents;
        if (fitsSizeLimit(summaries)) {
            return accidentSummary;
        }
        accidentSummary.events = Collections.emptyList();
        if (fitsSizeLimit(summaries)) {
            return accidentSummary;
        }
        CollisionSensorData collisionSensorData = accidentSummary.collisionSensorData;
        List emptyList = Collections.emptyList();
        collisionSensorData.setGpsList(emptyList);
        if (fitsSizeLimit(summaries)) {
            return accidentSummary;
        }
        collisionSensorData = accidentSummary.collisionSensorData;
        emptyList = Collections.emptyList();
        collisionSensorData.setRawAccelerometerList(emptyList);
        collisionSensorData = accidentSummary.collisionSensorData;
        emptyList = Collections.emptyList();
        collisionSensorData.setAccidentMotionList(emptyList);
        if (!fitsSizeLimit(summaries)) {
            accidentSummary = null;
        }
        return accidentSummary;
    }

    /**
     * An oversized summary is reported as success, so the caller does not retry it. Otherwise up
     * to three attempts are made, stopping at the first that reports more than zero points sent.
     */
    private final boolean uploadSummary(AccidentSummary accidentSummary, Job coroutineJob) {
        AccidentSummary trimSummary = trimSummary(accidentSummary);
        if (trimSummary == null) {
            Logger.d("AccidentSummaryUploadTask", "uploadAccidentSummary", "Accident summary too big even after trimming data, skipping upload");
            return true;
        }
        List summaries = CollectionsKt.listOf(trimSummary);
        for (int i = 0; i < 3; i++) {
            if (this.uploader.uploadDataPoints(summaries, coroutineJob) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The limit is strict: an encoded size of exactly 256000 does not fit.
     */
    private final boolean fitsSizeLimit(List<? extends AccidentSummary> list) {
        return this.uploader.encodedSize(list) < 256000;
    }

    public final boolean run(Event event, boolean tripEnded, Job coroutineJob) {
        if (ConnectivityChecker.isAllUploadDisabled(this.context)) {
            Logger.d("AccidentSummaryUploadTask", "run", "Skipping accident summary upload since all upload is disabled in Manifest");
            return true;
        }
        String[] detectorNames = DetectorDefaults.detectorNames;
        // EventType.Accident passes directly. Any other type must satisfy
        // DetectorDefaults.isAccidentEvent, or the event is ignored with a true result.
        if (event.eventType != EventType.Accident) {
            if (!DetectorDefaults.isAccidentEvent(event)) {
                return true;
            }
        }
        GallevoPreferences instance = GallevoPreferences.getInstance(this.context);
        SdkConfig sdkConfig = instance.getSdkConfig();
        if (sdkConfig == null) {
            return false;
        }
        // Stays -1 when there is no upload section, no type list, or no entry for
        // SdkDataType.AccidentSummary. When there are several entries, the first match in the list
        // wins.
        long uploadTimestampLimit = -1;
        UploadSdkConfig uploadSdkConfig = sdkConfig.upload;
        if (uploadSdkConfig != null) {
            Iterable iterable = uploadSdkConfig.enabledTypesUploadConfig;
            if (iterable != null) {
                Iterator it = iterable.iterator();
                Object found;
                while (true) {
                    if (!it.hasNext()) {
                        found = null;
                        break;
                    }
                    Object next = it.next();
                    if (((DataTypeUploadConfig) next).dataType == SdkDataType.AccidentSummary) {
                        found = next;
                        break;
                    }
                }
                DataTypeUploadConfig dataTypeUploadConfig = (DataTypeUploadConfig) found;
                if (dataTypeUploadConfig != null) {
                    uploadTimestampLimit = TimestampResolver.resolveTimestamp(dataTypeUploadConfig, TripUploadState.create(this.context, sdkConfig.upload));
                }
            }
        }
        // A trip stamped after the limit is skipped with a true result, so with the default -1 any
        // trip timestamp above -1 is skipped. When TimestampResolver returns Clock.now(), every
        // trip stamped at or before now qualifies.
        if (this.trip.timestamp > uploadTimestampLimit) {
            return true;
        }
        // A null from createAccidentSummary counts as a failure.
        AccidentSummary createAccidentSummary = AccidentSummary.createAccidentSummary(event, this.dataStore, this.trip, tripEnded);
        if (createAccidentSummary != null) {
            return uploadSummary(createAccidentSummary, coroutineJob);
        }
        return false;
    }
}
