/*
 * Builds JSON debug records and saves each one to a DebugDataStore as a DebugItem. Every record
 * pairs a shared base object (driver and application ids, time range, SDK build, device, time
 * zone) with type-specific data. The record types are collision callback delays, device
 * diagnostics, single trip values and caller-built records. Diagnostics are deduplicated against
 * the last saved diagnostic, which is cached in memory and loaded from the store on first use.
 */
package com.gallevo.sdk.manager;

import android.os.Build;

import com.gallevo.sdk.DiagnosticError;
import com.gallevo.sdk.ErrorBundle;
import com.gallevo.sdk.ErrorCodeParcel;
import com.gallevo.sdk.cdetectorlib.CCollisionEvent;
import com.gallevo.sdk.detection.CollisionOrder;
import com.gallevo.sdk.detection.DebugDataStore;
import com.gallevo.sdk.detection.DebugSubType;
import com.gallevo.sdk.detection.DiagnosticErrorType;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugDataManager {

    /**
     * The store that receives every record produced here.
     */
    private final DebugDataStore sink;
    private final GallevoPreferences sdkInstance;
    /**
     * The most recent diagnostic, used to skip saving an unchanged one. It stays null until
     * saveDiagnostic first reads it from the store.
     */
    private DebugDataStore.DebugItem lastDiagnostic;

    public DebugDataManager(DebugDataStore sink, GallevoPreferences sdkInstance) {
        this.sink = sink;
        this.sdkInstance = sdkInstance;
    }

    /**
     * The application id is parsed from the configured SDK key. A JSONException from any put is
     * swallowed, so the object holds whatever fields were added before the failure.
     */
    public static JSONObject createBaseJson(GallevoPreferences sdkInstance, long timestampStartMs,
                                            long timestampEndMs) {
        JSONObject json = new JSONObject();
        try {
            json.put("driverId", sdkInstance.getDriverId());
            json.put("applicationId", SdkHelper.parseSdkKey(sdkInstance.getSdkConfig().sdkKey).applicationId);
            json.put("timestamp", timestampStartMs);
            json.put("timestampEnd", timestampEndMs);
            json.put("buildNumber", SdkUtils.getSdkVersion());
            json.put("version", 1);
            json.put("deviceType", Build.MANUFACTURER + "-" + Build.MODEL);
            json.put("deviceVersion", DeviceUtils.deviceVersion);
            json.put("timezone", TimeZone.getDefault().getID());
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Records when an app callback was invoked and when it returned, relative to the accident.
     * UNKNOWN orders are not recorded. For example, an event at 1000 with the callback at 1800 and
     * its return at 1850 stores those three values, from which the call and return delays can be
     * computed.
     */
    public void saveAccidentCallbackDelay(long tripTimestamp, long accidentTimestamp,
                                          long timestampMs, long timestampAfterCallback,
                                          CollisionOrder collisionOrder) {
        if (collisionOrder == CollisionOrder.UNKNOWN) {
            return;
        }
        Logger.d("DebugDataManager", "saveAccidentCallbackDelay",
                "Saving collision debug data for : " + tripTimestamp
                        + ", type:" + collisionOrder.getValue());
        // Start and end are both the accident timestamp, so the record covers a single instant.
        JSONObject baseJson = createBaseJson(sdkInstance, accidentTimestamp, accidentTimestamp);
        JSONObject data = new JSONObject();
        try {
            baseJson.put("subType",
                    DebugSubType.CollisionCallbackDelay.name());
            baseJson.put("tripTimestamp", tripTimestamp);
            // collision orders map to collision types by declaration order
            CCollisionEvent.CollisionType callbackType;
            // Order ordinals 1 and 2 map to FIRST and SECOND, and any higher ordinal maps to
            // THIRD.
            switch (collisionOrder.ordinal()) {
                case 0:
                    callbackType = CCollisionEvent.CollisionType.UNKNOWN;
                    break;
                case 1:
                    callbackType = CCollisionEvent.CollisionType.FIRST;
                    break;
                case 2:
                    callbackType = CCollisionEvent.CollisionType.SECOND;
                    break;
                default:
                    callbackType = CCollisionEvent.CollisionType.THIRD;
                    break;
            }
            data.put("callbackType", callbackType.name());
            data.put("eventTimestamp", accidentTimestamp);
            data.put("appCallbackTimestamp", timestampMs);
            data.put("appCallbackReturnTimestamp", timestampAfterCallback);
        } catch (JSONException ex) {
            Logger.e("DebugDataManager", "saveAccidentCallbackDelay", ex,
                    "Error saving accident callback delay debug data: " + ex.getMessage());
        }
        // The item is saved even if a put above failed, in which case it carries only the fields
        // written before the failure.
        sink.save(new DebugDataStore.DebugItem("SdkInstrumentation", baseJson, data));
    }

    /**
     * Turns the error bundle into lists of diagnostic values and saves a new record when there is
     * no previous one, the previous one is at least 24 hours old, or the content differs. A
     * JSONException from adding standbyBucket propagates to the caller.
     */
    void saveDiagnostic(ErrorBundle latestErrorBundle, int standbyBucket) throws JSONException {
        long now = Clock.now();
        // Loaded only once; after that the in-memory copy is the comparison baseline.
        if (lastDiagnostic == null) {
            lastDiagnostic = sink.getLatestDiagnostic();
        }

        JSONObject data = new JSONObject();
        JSONArray errors = new JSONArray();
        // error types are matched by their declaration order
        for (DiagnosticError error : latestErrorBundle.errors) {
            // Error ordinals 5, 8 and 13 all collapse to LocationSettings. Ordinal 12, and any
            // ordinal above 13, add nothing.
            switch (error.type.ordinal()) {
                case 0:
                    errors.put(DiagnosticErrorType.PowerSaverMode.value);
                    break;
                case 1:
                    errors.put(DiagnosticErrorType.BackgroundRestriction.value);
                    break;
                case 2:
                    errors.put(DiagnosticErrorType.LocationPermission.value);
                    break;
                case 3:
                    errors.put(DiagnosticErrorType.BatteryOptimization.value);
                    break;
                case 4:
                    errors.put(DiagnosticErrorType.OnePlusDeepOptimization.value);
                    break;
                case 5:
                case 8:
                case 13:
                    errors.put(DiagnosticErrorType.LocationSettings.value);
                    break;
                case 6:
                    errors.put(DiagnosticErrorType.WifiScanning.value);
                    break;
                case 7:
                    errors.put(DiagnosticErrorType.PlayServicesConnectionError.value);
                    break;
                case 9:
                    errors.put(DiagnosticErrorType.ActivityRecognitionPermission.value);
                    break;
                case 10:
                    errors.put(DiagnosticErrorType.OverlayPermission.value);
                    break;
                case 11:
                    errors.put(DiagnosticErrorType.AirplaneMode.value);
                    break;
            }
        }

        JSONArray warnings = new JSONArray();
        for (ErrorCodeParcel error : latestErrorBundle.errorCodes) {
            // Only warning ordinals 0 and 12 produce an entry; all others are ignored.
            switch (error.errorCode.ordinal()) {
                case 0:
                    warnings.put(DiagnosticErrorType.PowerSaverMode.value);
                    break;
                case 12:
                    warnings.put(DiagnosticErrorType.Bluetooth.value);
                    break;
            }
        }

        try {
            data.put("errors", errors);
            data.put("warnings", warnings);
        } catch (JSONException e) {
        }

        data.put("standbyBucket", standbyBucket);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms. Identical data three hours after the last save is
        // skipped, while the same data 25 hours later is saved again. The comparison is on the
        // serialized string, so key order affects it.
        if (lastDiagnostic == null
                || now - lastDiagnostic.getTimestamp() >= 24 * 60 * 60 * 1000
                || !lastDiagnostic.getValue().equals(data.toString())) {
            JSONObject baseJson = createBaseJson(sdkInstance, now, now);
            try {
                baseJson.put("diagnosticType", 0);
            } catch (JSONException ignored) {
            }
            DebugDataStore.DebugItem diagnostic = new DebugDataStore.DebugItem("SdkDiagnostic", baseJson, data);
            sink.save(diagnostic);
            // The cache is updated so the next call compares against this record without reading
            // the store.
            lastDiagnostic = diagnostic;
        }
    }

    /**
     * Stores a single key/value pair timestamped now. If the put throws, for example for a null
     * key, nothing is saved.
     */
    public void saveTripInternalData(String key, long value) {
        long now = Clock.now();
        JSONObject baseJson = createBaseJson(sdkInstance, now, now);
        JSONObject data = new JSONObject();
        try {
            data.put(key, value);
        } catch (JSONException e) {
            return;
        }
        DebugDataStore.DebugItem tripInternalData = new DebugDataStore.DebugItem("TripInternalData", baseJson, data);
        sink.save(tripInternalData);
    }

    /**
     * Saves the given JSON objects unchanged under the given record type.
     */
    public void saveRecord(String recordType, JSONObject baseJson, JSONObject data) {
        sink.save(new DebugDataStore.DebugItem(recordType, baseJson, data));
    }
}
