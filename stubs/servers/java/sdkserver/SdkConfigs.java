// Part of the stand-in for the drive-detection SDK's servers (see SdkServer); see the class comment.
package sdkserver;

import com.gallevo.sdk.detection.AccidentConfigV2;
import com.gallevo.sdk.detection.DataTypeUploadConfig;
import com.gallevo.sdk.detection.DebugDataTypeUploadConfig;
import com.gallevo.sdk.detection.DvpConfig;
import com.gallevo.sdk.detection.EnabledEventDetector;
import com.gallevo.sdk.detection.EventConfig;
import com.gallevo.sdk.detection.EventDetectionSdkConfig;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.FallbackMode;
import com.gallevo.sdk.detection.HeartbeatConfig;
import com.gallevo.sdk.detection.LogLevel;
import com.gallevo.sdk.detection.MiscSdkConfig;
import com.gallevo.sdk.detection.SdkConfig;
import com.gallevo.sdk.detection.SdkDataType;
import com.gallevo.sdk.detection.SdkKey;
import com.gallevo.sdk.detection.SdkLogConfig;
import com.gallevo.sdk.detection.TripDetectionSdkConfig;
import com.gallevo.sdk.detection.UploadFilter;
import com.gallevo.sdk.detection.UploadSdkConfig;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Part of the SDK servers' stand-in: the SDK config that authenticate_sdk serves an account, built
 * with the SDK's own Thrift config structs and written in their binary form. Its SDK key carries
 * the account's AWS credentials and its queue on this server; it turns on the event detectors of
 * the native detector library's stand-in and the SDK's own phone detectors, high-frequency GPS,
 * the dvp features, the nested accident callbacks and the uploads: the data types that drives and
 * the SDK's public calls store, and the SDK's log files: its warnings and errors, saved and sent
 * with each upload (the SDK logs each upload's payload at Info, so a lower level would send every
 * log upload again within the next one).
 */
final class SdkConfigs {

  private SdkConfigs() {
  }

  static byte[] build(SdkServer.Account account, String userId, String baseUrl) throws IOException {
    SdkKey key = new SdkKey.Builder()
        .setApplicationId(account.applicationId)
        .setAwsAccessKey(account.awsAccessKey)
        .setAwsSecretKey(account.awsSecretKey)
        .setAwsRegion("us-east-1")
        .setSqsUrl(baseUrl + "/queue/" + account.applicationId)
        .build();
    EventConfig v4Config = new EventConfig.Builder()
        .setCarEventDetectors(detectors(false))
        .setMotorcycleEventDetectors(detectors(true))
        .setAccidentConfig(new AccidentConfigV2.Builder()
            .setSendIntermediateCallback(true)
            .setSendConfidenceNumber(true)
            .setAccidentLevelForRawDataUpload(UploadFilter.All)
            .setSendMaxAccuracyConfirmationCallback(true)
            .build())
        .build();
    List<DataTypeUploadConfig> uploads = new ArrayList<>();
    for (SdkDataType type : new SdkDataType[] {SdkDataType.Trip, SdkDataType.Event, SdkDataType.GPS,
        SdkDataType.Motion, SdkDataType.TripSummary, SdkDataType.AccidentSummary,
        SdkDataType.AccidentMotion, SdkDataType.AccidentRawAccelerometer, SdkDataType.Barometer,
        SdkDataType.SdkLog, SdkDataType.SdkHealth, SdkDataType.Driver, SdkDataType.EventFeedback,
        SdkDataType.TripFeedback, SdkDataType.InsurancePeriodEvent}) {
      uploads.add(new DataTypeUploadConfig.DataTypeUploadConfigBuilder().setDataType(type)
          .setOnlyOnWifi(false).setOnlyWhenCharging(false).setOnlyOnDebugUpload(false).build());
    }
    List<DebugDataTypeUploadConfig> debugUploads = new ArrayList<>();
    for (String type : new String[] {"TripFeatures", "BluetoothData", "SdkInstrumentation", "SdkMetric"}) {
      debugUploads.add(new DebugDataTypeUploadConfig.Builder().setDebugDataType(type).build());
    }
    SdkConfig config = new SdkConfig.Builder()
        .setSdkKey(Base64.getEncoder().encodeToString(write(SdkKey.ADAPTER, key)))
        .setTripDetection(new TripDetectionSdkConfig.Builder()
            .setTripStartModeAndroid(FallbackMode.Default)
            .setDvpConfig(new DvpConfig.DvpConfigBuilder().setEnableFeatureGeneration(true).setIsProd(true).build())
            .setMotorcycleFeatureEnabled(true)
            .build())
        .setEventDetection(new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder().setV4Config(v4Config).build())
        .setUpload(new UploadSdkConfig.UploadSdkConfigBuilder()
            .setUploadAtEndOfTrip(true)
            .setUploadOnlyOnWifi(false)
            .setFullUploadOnAccident(true)
            .setEnabledTypesUploadConfig(uploads)
            .setEnabledDebugDataTypesUploadConfig(debugUploads)
            .build())
        .setSdkLogConfig(new SdkLogConfig.SdkLogConfigBuilder()
            .setSaveLevel(LogLevel.Warn).setUploadLevel(LogLevel.Warn).build())
        .setMisc(new MiscSdkConfig.MiscSdkConfigBuilder()
            .setClientLogLevel(LogLevel.Info)
            .setEnableWakeLockOnAndroid(true)
            .setEnableHighFreqGpsAndroid(true)
            .setComputePgrDistance(true)
            .setComputeMountFraction(true)
            .build())
        .setHeartbeatConfig(new HeartbeatConfig.Builder().setJobFrequencyMinutesAndroid((short) 60).build())
        .setExperimentId(account.applicationId + "/" + userId)
        .setSchemaVersion(3)
        .build();
    return write(SdkConfig.ADAPTER, config);
  }

  private static List<EnabledEventDetector> detectors(boolean motorcycle) {
    List<EnabledEventDetector> detectors = new ArrayList<>();
    detectors.add(detector("hard_brake_v1", EventType.HardBrake));
    detectors.add(detector("rapid_acceleration_v1", EventType.AggressiveAcceleration));
    if (!motorcycle) {
      detectors.add(detector("hard_turn_v1", EventType.HardTurn));
    }
    detectors.add(detector("overspeeding_posted_speeds_v1", EventType.OverSpeeding));
    detectors.add(detector("collision_v1", EventType.Accident));
    detectors.add(detector("stop_sign_violation_v1", EventType.StopSignViolation));
    detectors.add(detector("sdk_phoneuse_v1", EventType.PhoneUse));
    detectors.add(detector("sdk_phone_tap_v1", EventType.PhoneTap));
    return detectors;
  }

  private static EnabledEventDetector detector(String id, EventType type) {
    return new EnabledEventDetector.EnabledEventDetectorBuilder()
        .setEventDetectorId(id).setEventType(type).setIsProd(true).setConfig("").build();
  }

  private static <T> byte[] write(Adapter<T, ?> adapter, T struct) throws IOException {
    BufferTransport transport = new BufferTransport();
    adapter.write(new BinaryProtocol(transport), struct);
    return transport.b.readByteArray();
  }
}
