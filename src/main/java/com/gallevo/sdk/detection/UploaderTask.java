package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.Job;

/**
 * The UPLOAD job: the driver's ended trips are analyzed first; then each data type the upload
 * config enables is sent to SQS from its upload watermark up to the cutoff its wifi, charging and
 * debug rules allow, and the watermark moves to the last point sent. The debug data and the log
 * files of the current driver follow.
 */
public class UploaderTask {
    public static final int JOB_ID = 2;

    private final Context context;
    private final String driverId;
    private final DataStore dataStore;
    private final SqsUploader uploader;

    public UploaderTask(Context context) {
        this(context, GallevoPreferences.getInstance(context).getDriverId(), DataStore.getInstance(), null);
    }

    /**
     * The store of another driver can be given, with an uploader for its credentials (the lame
     * duck cleanup).
     */
    public UploaderTask(Context context, String driverId, DataStore dataStore, SqsUploader uploader) {
        this.context = context;
        this.driverId = driverId;
        this.dataStore = dataStore;
        this.uploader = uploader;
    }

    public GallevoWorker.Result runJob(Job job) {
        SdkConfig sdkConfig = GallevoPreferences.getInstance(context).getSdkConfig();
        if (dataStore == null || sdkConfig == null || sdkConfig.upload == null) {
            return GallevoWorker.Result.FAILURE;
        }
        boolean currentDriver = dataStore == DataStore.getInstance();
        if (currentDriver) {
            new TripAnalyzerTask(context, dataStore, job).run();
        }
        TripUploadState uploadState = TripUploadState.create(context, sdkConfig.upload);
        GallevoWorker.Result result = GallevoWorker.Result.SUCCESS;
        SqsUploader sqsUploader = uploader != null ? uploader : SqsUploader.create(context);
        if (sqsUploader != null && sdkConfig.upload.enabledTypesUploadConfig != null) {
            for (DataTypeUploadConfig typeConfig : sdkConfig.upload.enabledTypesUploadConfig) {
                if (job.isCancelled()) {
                    return GallevoWorker.Result.FAILURE;
                }
                long cutoff = TimestampResolver.resolveTimestamp(typeConfig, uploadState);
                if (cutoff >= 0) {
                    result = SdkHelper.mergeResults(result,
                            uploadType(sqsUploader, typeConfig.dataType, cutoff, job));
                }
            }
        }
        if (currentDriver && !job.isCancelled()) {
            new DebugDataUploader(context, dataStore.getDebugDataStore()).uploadDebugData(sdkConfig.upload, job);
            if (sdkConfig.sdkLogConfig != null) {
                result = SdkHelper.mergeResults(result,
                        new LogFileUploader(context, driverId).upload(sdkConfig.sdkLogConfig, uploadState, job));
            }
        }
        return result;
    }

    private GallevoWorker.Result uploadType(SqsUploader sqsUploader, SdkDataType dataType, long cutoff, Job job) {
        long watermark = dataStore.getClientSnapshot().getUploadWatermark(dataType);
        List<? extends DataPoint> points;
        if (dataType == SdkDataType.TripSummary) {
            // A trip goes out only once analyzed; the summaries stop at the first trip that isn't.
            ArrayList<TripSummary> summaries = new ArrayList<>();
            for (Trip trip : dataStore.getDataPoints(Trip.class, watermark + 1, cutoff, -1)) {
                if (trip.state != Trip.TripStatus.ANALYZED) {
                    break;
                }
                summaries.add(SdkUtils.buildTripSummary(trip, dataStore));
            }
            points = summaries;
        } else if (dataType == SdkDataType.ClientSnapshot) {
            ClientSnapshot snapshot = dataStore.getClientSnapshot();
            points = snapshot.timestamp > watermark
                    ? Collections.singletonList(snapshot) : Collections.<DataPoint>emptyList();
        } else {
            Class<? extends DataPoint> dataClass = DataTypeMapper.toDataClass(dataType);
            if (dataClass == null) {
                return GallevoWorker.Result.SUCCESS;
            }
            points = dataStore.getDataPoints(dataClass, watermark + 1, cutoff, -1);
        }
        if (points.isEmpty()) {
            return GallevoWorker.Result.SUCCESS;
        }
        long uploadedTimestamp = sqsUploader.uploadDataPoints(points, job);
        if (uploadedTimestamp == -1) {
            return GallevoWorker.Result.RETRY;
        }
        dataStore.setUploadWatermark(dataType, uploadedTimestamp);
        return GallevoWorker.Result.SUCCESS;
    }
}
