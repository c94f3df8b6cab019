/*
 * Packs lists of data points into Thrift-serialized upload batches and sends each one as a Base64
 * text message to an Amazon SQS queue. create reads the upload switch, SDK key and identifiers
 * from preferences; fromCredentials resolves the AWS region and queue URL; and the private
 * constructor builds an SQS client with 10-second connect and socket timeouts. uploadDataPoints
 * cuts its input into size-bounded sublists and hands each, in order, to uploadDataPointsBatch,
 * which encodes, wraps, serializes and sends it. totalBytesSent is shared by every upload on the
 * instance and only grows.
 */
package com.gallevo.sdk.detection;

import okio.ByteString;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.utilities.ConnectivityChecker;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.Logger;

import java.io.IOException;
import java.util.List;

public class SqsUploader {
    /**
     * Per-batch size budget of 192 KiB (196608 = 192 * 1024), from which the number of points per
     * message is derived.
     */
    private final long MAX_DATA_SIZE_TO_UPLOAD = 196608;
    /**
     * Used as a 5/4 factor on each point's upload size in the batch-size formula; the multiply
     * runs before the integer divide.
     */
    private final int UPLOAD_ENCODING_RATIO = 5;
    /**
     * Parsed to int and handed to ClientConfiguration, which takes milliseconds, so both timeouts
     * are 10 seconds.
     */
    private final String SQS_HTTP_CONNECT_TIMEOUT = "10000";
    private final String SQS_HTTP_SOCKET_TIMEOUT = "10000";

    private AmazonSQSClient sqsClient;
    private String queueUrl;
    private GzipPayloadEncoder batchEncoder;
    private String deviceId;
    private String sessionId;
    private String userAgent;
    /**
     * Running sum of Base64 message lengths in characters for every batch SQS accepted; it is
     * never reset.
     */
    private long totalBytesSent = 0;

    private SqsUploader(String deviceId, String sessionId, String userAgent, AWSCredentials credentials, String queueUrl, Region region) {
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.userAgent = userAgent;
        this.sqsClient = new AmazonSQSClient(credentials,
                new ClientConfiguration()
                    .withConnectionTimeout(Integer.parseInt(SQS_HTTP_CONNECT_TIMEOUT))
                    .withSocketTimeout(Integer.parseInt(SQS_HTTP_SOCKET_TIMEOUT)));
        this.sqsClient.setRegion(region);
        this.queueUrl = queueUrl;
        this.batchEncoder = new GzipPayloadEncoder();
    }

    /**
     * Returns null when upload is disabled in the manifest or the SDK key cannot be parsed; the
     * driver id becomes the sessionId stamped on every batch.
     */
    public static SqsUploader create(Context context) {
        if (ConnectivityChecker.isUploadDisabled(context)) {
            Logger.d("SQSUploader", "createInstance", "Upload disabled in manifest");
            return null;
        }

        GallevoPreferences prefs = GallevoPreferences.getInstance(context);
        SdkKey key = SdkHelper.parseSdkKey(prefs.getSdkConfig().sdkKey);
        if (key == null) {
            Logger.d("SQSUploader", "createInstance", "SDK key is null, cannot create uploader");
            return null;
        }
        BasicAWSCredentials awsCredentials =
                new BasicAWSCredentials(key.awsAccessKey, key.awsSecretKey);
        return fromCredentials(
                prefs.getConfigId(),
                prefs.getDriverId(),
                prefs.getGallevoConfiguration().getUserAgent(),
                key,
                awsCredentials);
    }

    /**
     * Returns null when the region name is not known to the SDK, the queue URL is null, or
     * building the client throws.
     */
    public static SqsUploader fromCredentials(String deviceId, String driverId, String userAgent,
                                              SdkKey key, AWSCredentials awsCredentials) {
        Region region = Region.getRegion(key.awsRegion);
        if (region != null && key.sqsUrl != null) {
            try {
                Logger.d("SQSUploader", "createInstance", "Uploading to region: %s and queue: %s", region.getName(), key.sqsUrl);
                return new SqsUploader(deviceId, driverId, userAgent, awsCredentials, key.sqsUrl, region);
            } catch (Exception e) {
                Logger.error("SQSUploader", "createInstance", "Exception in creating SQS uploader", e.getMessage());
                Logger.d("SQSUploader", "createInstance", Log.getStackTraceString(e));
                return null;
            }
        }
        Logger.d("SQSUploader", "createInstance", "Failed to create uploader with AWS Region: %s, and SQS Url: %s", key.awsRegion, key.sqsUrl);
        return null;
    }

    /**
     * Encodes the whole list only to measure it; nothing is sent and totalBytesSent is untouched.
     */
    public int encodedSize(List<? extends DataPoint> dataPoints) {
        return batchEncoder.encodeDataPoints(dataPoints).length;
    }

    long getBytesSent() {
        return totalBytesSent;
    }

    /**
     * Upload a list of datapoints.
     * @return the timestamp of the last datapoint uploaded, or -1 if none was uploaded.
     */
    public <T extends DataPoint> long uploadDataPoints(
            List<T> dataPoints,
            kotlinx.coroutines.Job jobContext) {

        // An empty list returns before dataPoints.get(0) below could throw.
        if (dataPoints.size() == 0) {
            return -1;
        }
        if (queueUrl == null) {
            return -1;
        }
        // Only the first point's size sets the batch size for the whole list. Example:
        // uploadSizeBytes 40 gives 40 * 5 / 4 = 50, and 196608 / 50 = 3932 points per batch.
        int maxDataPointsPerBatch =
                (int) (MAX_DATA_SIZE_TO_UPLOAD / (dataPoints.get(0).uploadSizeBytes() * UPLOAD_ENCODING_RATIO / 4));
        int numBatches = 0;
        long finalTimestamp = -1;
        long totalBytesSentBefore = totalBytesSent;
        int numDatapointsUploaded = 0;

        // With 10000 points and 3932 per batch the sublists are [0,3932), [3932,7864) and
        // [7864,10000), so the loop runs three times.
        while (numBatches * maxDataPointsPerBatch < dataPoints.size()) {
            // Cancellation is checked before each batch, and the timestamp of the last accepted
            // batch is still returned.
            if (jobContext.isCancelled()) {
                return finalTimestamp;
            }
            List<T> batch = dataPoints.subList(
                    numBatches * maxDataPointsPerBatch,
                    Math.min((numBatches + 1) * maxDataPointsPerBatch, dataPoints.size()));
            numBatches++;

            // A failed batch ends the loop, so later batches are not attempted and the returned
            // timestamp marks the end of a contiguous uploaded prefix.
            if (!uploadDataPointsBatch(batch)) {
                break;
            }
            finalTimestamp = batch.get(batch.size() - 1).timestamp;
            numDatapointsUploaded += batch.size();
        }
        // Logs only when at least one batch went through; the byte count is this call's share of
        // totalBytesSent.
        if (numDatapointsUploaded != 0) {
            Logger.d("SQSUploader", "uploadDataPoints", "Uploaded %s. %d/%d points, %d bytes, till %d.",
                    dataPoints.get(0).getClass().getName(),
                    numDatapointsUploaded, dataPoints.size(),
                    totalBytesSent - totalBytesSentBefore, finalTimestamp);
        }
        return finalTimestamp;
    }

    /**
     * Returns true only once sendMessage has returned; each caught failure is logged and yields
     * false, and other runtime exceptions propagate to the caller.
     */
    private <T extends DataPoint> boolean uploadDataPointsBatch(List<T> dataPoints) {
        try {
            byte[] bytes = this.batchEncoder.encodeDataPoints(dataPoints);
            // The first point's exact class decides the data type and rate for the whole batch.
            Class dataPointClass = dataPoints.get(0).getClass();

            SdkDataType dataType = DataTypeMapper.toDataType(dataPointClass);
            if (dataType == null) {
                // the exception is only created, not thrown; the batch is skipped
                new IllegalArgumentException(String.format("Unknown DataPoint class %s", dataPoints.get(0).getClass().getName()));
                return false;
            }
            // Version is fixed at 3.3, and the session and device ids come from the constructor.
            UploadBatch.Builder builder = (new UploadBatch.Builder())
                    .majorVersion((short) 3)
                    .dataType(dataType)
                    .sessionId(this.sessionId)
                    .data(ByteString.of(bytes))
                    .platform(Platform.android)
                    .minorVersion((short) 3)
                    .deviceId(this.deviceId)
                    .userAgent(this.userAgent);

            // Exact class comparison, so subclasses get no rate; classes other than these three
            // leave rate unset.
            if (dataPointClass == HighFreqGps.class) {
                builder.rate(2D);
            } else if (dataPointClass == GPS.class) {
                builder.rate(1D);
            } else if (dataPointClass == Motion.class) {
                builder.rate(5D);
            }

            // The batch is written with Thrift's BinaryProtocol into an in-memory buffer that is
            // closed when the block ends.
            try (BufferTransport fgbuf = new BufferTransport()) {
                BinaryProtocol protocol = new BinaryProtocol(fgbuf);

                builder.build().write(protocol);

                // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                // message body.
                String message = Base64.encodeToString(fgbuf.b.readByteArray(), Base64.NO_WRAP);

                SendMessageRequest sendMessageRequest = new SendMessageRequest(this.queueUrl, message);
                this.sqsClient.sendMessage(sendMessageRequest);
                // Counts Base64 characters, which is more than the serialized byte count.
                this.totalBytesSent += (long) message.length();
            }
            return true;
        } catch (InvalidMessageContentsException e) {
            Logger.d("SQSUploader", "uploadDataPointsBatch", "Invalid JSON encoding", e);
        } catch (AmazonServiceException e) {
            Logger.d("SQSUploader", "uploadDataPointsBatch", "Amazon service could not receive data " + dataPoints.get(0).getClass().getName() + ". Num datapoints: " + dataPoints.size(), e);
        } catch (AmazonClientException e) {
            Logger.d("SQSUploader", "uploadDataPointsBatch", "Amazon client could not send data", e);
        } catch (IOException e) {
            Logger.d("SQSUploader", "uploadDataPointsBatch", "Couldn't write Data to protocol: " + e.getMessage());
        }
        return false;
    }
}
