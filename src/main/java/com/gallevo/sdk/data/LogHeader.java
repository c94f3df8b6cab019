/*
 * Builds, stores and reloads the JSON header that describes the device, app and account for a log
 * segment. The Context constructor collects the values from the platform and GallevoPreferences,
 * writeTo stores them as one line, and parseHeader rebuilds an equal header from that line.
 * withAccountIds later fills in account ids that were not known when the header was made.
 * toUploadJson adds timestamps, level, uploader and a fixed log version to produce the form sent
 * for upload. equals and hashCode compare the same nine fields, so a parsed header can be matched
 * against a freshly built one.
 */
package com.gallevo.sdk.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header for the log segments
 */
public class LogHeader {

    private static final String TAG = "LogHeader";

    /**
     * Maps each header field to its JSON key, so every method here reads and writes the same key
     * names.
     */
    private enum HeaderField {
        BUILD_VERSION("build_version"),
        DEVICE_VERSION("device_version"),
        DEVICE_TYPE("device_type"),
        INSTALLATION_ID("installation_id"),
        PACKAGE_NAME("package_name"),
        APPLICATION_ID("application_id"),
        UPLOADED_BY("uploaded_by"),
        DRIVER_ID("driver_id"),
        LEVEL("level"),
        /**
         * The start time uses the plain "timestamp" key, which only toUploadJson writes; the
         * stored header has no timestamps.
         */
        FILE_START_TIMESTAMP("timestamp"),
        FILE_END_TIMESTAMP("timestamp_end"),
        APP_VERSION("app_version"),
        LOG_VERSION("log_version"),
        USER_ID("user_id");

        private final String key;

        HeaderField(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final String buildVersion;
    private final String deviceVersion;
    private final String deviceType;
    /**
     * applicationId, driverId and userId may be null, and appVersion may be empty; the other five
     * are expected to be set.
     */
    private final String installationId;
    private final String packageName;
    private final String applicationId;
    private final String driverId;
    private final String userId;
    private final String appVersion;
    /**
     * Holds the UTF-8 size of the last line written by writeTo, newline included, and stays 0
     * until writeTo succeeds.
     */
    private long writtenBytes = 0;

    /**
     * Copies every device and app field from other but replaces applicationId and userId; used
     * only by withAccountIds.
     */
    private LogHeader(LogHeader other, String applicationId, String userId) {
        this.buildVersion = other.buildVersion;
        this.deviceVersion = other.deviceVersion;
        this.deviceType = other.deviceType;
        this.installationId = other.installationId;
        this.packageName = other.packageName;
        this.appVersion = other.appVersion;
        this.applicationId = applicationId;
        this.userId = userId;
        this.driverId = other.driverId;
    }

    /**
     * Reads the device and app values from the platform; the account ids come from
     * GallevoPreferences only when the SDK is set up internally, and otherwise both stay null.
     */
    public LogHeader(Context context) {
        buildVersion = SdkUtils.getSdkVersion();
        deviceVersion = Integer.toString(Build.VERSION.SDK_INT);
        deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
        installationId = SdkUtils.getAndroidId(context);
        packageName = context.getPackageName();
        String applicationId = null;
        String userId = null;
        final GallevoPreferences gallevoPreferences =
                GallevoPreferences.getInstance(context);
        if (gallevoPreferences.isSdkSetupInternally()) {
            applicationId = gallevoPreferences.getConfigId();
            // userId takes the configuration's driver id, which is read separately from the
            // driverId field set below.
            userId = gallevoPreferences.getGallevoConfiguration().getDriverId();
        }
        this.applicationId = applicationId;
        this.userId = userId;
        String appVersion = "";
        // If the package cannot be found, appVersion stays the empty string rather than null.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // For example, versionName "2.1" with versionCode 45 gives "2.1_45".
            appVersion = packageInfo.versionName + "_" + String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        this.appVersion = appVersion;
        // Unlike the account ids, driverId is read from preferences whether or not the SDK is set
        // up internally.
        this.driverId = gallevoPreferences.getDriverId();
    }

    /**
     * Constructor from a {@link org.json.JSONObject}
     *
     * @param json JSON object containing the header JSON
     */
    private LogHeader(JSONObject json) throws JSONException {
        // These five keys are required, and a missing one makes getString throw a JSONException
        // that parseHeader passes on.
        buildVersion = json.getString(HeaderField.BUILD_VERSION.getKey());
        deviceVersion = json.getString(HeaderField.DEVICE_VERSION.getKey());
        deviceType = json.getString(HeaderField.DEVICE_TYPE.getKey());
        installationId = json.getString(HeaderField.INSTALLATION_ID.getKey());
        packageName = json.getString(HeaderField.PACKAGE_NAME.getKey());
        // optString gives "" for a missing key, and appVersion keeps that "" so it matches the
        // empty value the Context constructor uses.
        appVersion = json.optString(HeaderField.APP_VERSION.getKey());
        // A key that is missing, because writeTo had a null value, reads as "" and is turned back
        // into null here.
        applicationId = nullIfEmpty(json.optString(HeaderField.APPLICATION_ID.getKey()));
        userId = nullIfEmpty(json.optString(HeaderField.USER_ID.getKey()));
        driverId = nullIfEmpty(json.optString(HeaderField.DRIVER_ID.getKey()));
    }

    /**
     * Returns a copy with account ids only when the header has no applicationId and the SDK is now
     * set up internally; in every other case it returns the same instance.
     */
    public static LogHeader withAccountIds(Context context, LogHeader logHeader) {
        if (logHeader.applicationId == null) {
            GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);
            if (gallevoPreferences.isSdkSetupInternally()) {
                return new LogHeader(
                        logHeader,
                        gallevoPreferences.getConfigId(),
                        gallevoPreferences.getGallevoConfiguration().getDriverId());
            }
        }

        return logHeader;
    }

    /**
     * An empty string yields null instead of an exception, while malformed JSON or a missing
     * required key throws JSONException.
     */
    public static LogHeader parseHeader(String headerJsonString) throws JSONException {
        if (headerJsonString.length() > 0) {
            JSONObject json = new JSONObject(headerJsonString);
            return new LogHeader(json);
        }
        return null;
    }

    private String nullIfEmpty(String input) {
        return input.isEmpty() ? null : input;
    }

    /**
     * Get the uploadHeader corresponding to this {@link LogHeader}
     *
     * @param uploadedBy       The uploader Id
     * @param level            The log level
     * @param firstTimestamp   The first timestamp of the log
     * @param lastTimestamp    The last timestamp of the log
     * @return the JSON header
     */
    public JSONObject toUploadJson(String uploadedBy,
                                   int level,
                                   long firstTimestamp,
                                   long lastTimestamp) {
        // Unlike writeTo, this form always contains every key, with explicit JSON null for an
        // absent value, plus the per-upload fields passed in.
        JSONObject json = new JSONObject();
        try {
            json.put(HeaderField.BUILD_VERSION.getKey(), buildVersion);
            json.put(HeaderField.DEVICE_VERSION.getKey(), deviceVersion);
            json.put(HeaderField.DEVICE_TYPE.getKey(), deviceType);
            json.put(HeaderField.INSTALLATION_ID.getKey(), installationId);
            json.put(HeaderField.PACKAGE_NAME.getKey(), packageName);
            // JSONObject.NULL is used because putting a plain null would remove the key instead of
            // sending a null value.
            if (applicationId == null) json.put(HeaderField.APPLICATION_ID.getKey(),
                    JSONObject.NULL);
            else json.put(HeaderField.APPLICATION_ID.getKey(), applicationId);
            if (userId == null) json.put(HeaderField.USER_ID.getKey(), JSONObject.NULL);
            else json.put(HeaderField.USER_ID.getKey(), userId);
            if (appVersion == null) json.put(HeaderField.APP_VERSION.getKey(), JSONObject.NULL);
            else json.put(HeaderField.APP_VERSION.getKey(), appVersion);
            if (driverId == null) json.put(HeaderField.DRIVER_ID.getKey(), JSONObject.NULL);
            else json.put(HeaderField.DRIVER_ID.getKey(), driverId);
            json.put(HeaderField.FILE_START_TIMESTAMP.getKey(), firstTimestamp);
            json.put(HeaderField.FILE_END_TIMESTAMP.getKey(), lastTimestamp);
            json.put(HeaderField.LEVEL.getKey(), level);
            json.put(HeaderField.UPLOADED_BY.getKey(), uploadedBy);
            // The log version is fixed at 1 and is not part of the stored header.
            json.put(HeaderField.LOG_VERSION.getKey(), 1);
        } catch (JSONException e) {
            Logger.error(TAG,
                     "getUploadJson",
                     "Exception occurred when trying to convert localStorageHeader to UploadHeader: "
                             + e.getMessage());
            // Callers get null rather than a partial header when any put fails, and the failure is
            // logged.
            return null;
        }

        return json;
    }

    /**
     * Writes the header as a JSON object to a Writer
     *
     * @param writer the storeWriter where the header should be written
     */
    public void writeTo(Writer writer) throws IOException {
        // Writes exactly one line: the JSON object followed by a newline, which is what
        // parseHeader later reads back.
        JSONObject json = new JSONObject();
        try {
            json.put(HeaderField.BUILD_VERSION.getKey(), buildVersion);
            json.put(HeaderField.DEVICE_VERSION.getKey(), deviceVersion);
            json.put(HeaderField.DEVICE_TYPE.getKey(), deviceType);
            json.put(HeaderField.INSTALLATION_ID.getKey(), installationId);
            json.put(HeaderField.PACKAGE_NAME.getKey(), packageName);
            // Putting a null value leaves the key out, so a null id is absent from the stored
            // line.
            json.put(HeaderField.APPLICATION_ID.getKey(), applicationId);
            json.put(HeaderField.USER_ID.getKey(), userId);
            json.put(HeaderField.DRIVER_ID.getKey(), driverId);
            json.put(HeaderField.APP_VERSION.getKey(), appVersion);
        } catch (JSONException e) {
            Logger.d(TAG,
                     "getJson",
                     "Exception occurred when trying to convert SdkLog to JSON: " + e.getMessage());
            json = null;
        }

        if (json != null) {
            // Newlines become spaces so the header never spans more than one line.
            final String jsonString = json.toString().replace('\n', ' ');
            writer.write(jsonString);
            writer.write('\n');
            // The extra 1 counts the newline; for example, a 180-byte JSON string records 181.
            writtenBytes = jsonString.getBytes(kotlin.text.Charsets.UTF_8).length + 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || LogHeader.class != o.getClass()) {
            return false;
        }

        LogHeader other = (LogHeader) o;
        // The first five fields are compared directly, and the four nullable ones match when both
        // are null or both are equal.
        boolean ret =
                this.buildVersion.equals(other.buildVersion) &&
                        this.deviceVersion.equals(other.deviceVersion) &&
                        this.deviceType.equals(other.deviceType) &&
                        this.installationId.equals(other.installationId) &&
                        this.packageName.equals(other.packageName) &&
                        (this.applicationId != null ? this.applicationId.equals(other.applicationId)
                                : other.applicationId == null) &&
                        (this.userId != null ? this.userId.equals(other.userId)
                                : other.userId == null) &&
                        (this.appVersion != null ? this.appVersion.equals(other.appVersion)
                                : other.appVersion == null) &&
                        (this.driverId != null ? this.driverId.equals(other.driverId)
                                : other.driverId == null);
        return ret;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields that equals compares, each null counting as 0, so equal
        // headers hash equally.
        int result = buildVersion != null ? buildVersion.hashCode() : 0;
        result = 31 * result + (deviceVersion != null ? deviceVersion.hashCode() : 0);
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + (installationId != null ? installationId.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (applicationId != null ? applicationId.hashCode() : 0);
        result = 31 * result + (driverId != null ? driverId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
        return result;
    }
}
