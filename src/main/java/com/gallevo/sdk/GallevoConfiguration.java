/*
 * Holds the settings the SDK is set up with: app key, driver id, drive detection mode, region,
 * driver attributes and two feature flags, plus a ServiceConfig. The public constructors reject a
 * null key, id or mode. The JSON constructor and toJson form a round trip for persisting the
 * settings. equals and hashCode cover the same seven fields, so two configurations with identical
 * settings but different ServiceConfig objects compare equal.
 */
package com.gallevo.sdk;

import android.os.Build;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GallevoConfiguration {

    private static final String TAG = "GallevoConfiguration";

    private String sdkKey;
    private String driverId;
    private GallevoDriveDetectionMode driveDetectionMode;

    /**
     * These defaults apply when a public constructor is used or the JSON lacks the optional keys:
     * US region, empty attributes and both flags false.
     */
    private GallevoRegion region = GallevoRegion.US;
    private GallevoDriverAttributes driverAttributes = new GallevoDriverAttributes();
    private boolean implementsMultipleAccidentCallbacks = false;

    private boolean enabledBluetoothDriveStart = false;

    /**
     * Created with each instance and left out of equals, hashCode and the JSON form, so a
     * configuration rebuilt by the JSON constructor starts with a new ServiceConfig.
     */
    private final ServiceConfig serviceConfig = new ServiceConfig();

    /**
     * Class to hold configuration parameters.
     *
     * @param appSdkKey - SDK key that uniquely identifies the application.
     * @param driverId - A unique driverId for the current user/driver represented as a String.
     *                 A typical use case would be a username, email address or a unique ID.
     * @param driveDetectionMode - GallevoDriveDetectionMode indicating that automatic drive
     *      detection should be on/off initially.
     */
    public GallevoConfiguration(String appSdkKey, String driverId,
                                 GallevoDriveDetectionMode driveDetectionMode) {

        // Each null argument fails fast with a NullPointerException whose message names the
        // argument.
        Objects.requireNonNull(appSdkKey, "sdkKey  must not be null");
        Objects.requireNonNull(driverId, "driverId  must not be null");
        Objects.requireNonNull(driveDetectionMode, "driveDetectionMode  must not be null");

        this.sdkKey = appSdkKey;
        this.driverId = driverId;
        this.driveDetectionMode = driveDetectionMode;
    }

    /**
     * Class to hold configuration parameters.
     *
     * @param appSdkKey - SDK key that uniquely identifies the application.
     * @param driverId - A unique driverId for the current user/driver represented as a String.
     *                 A typical use case would be a username, email address or a unique ID.
     */
    public GallevoConfiguration(String appSdkKey, String driverId) {
        // The detection mode defaults to AUTO_ON.
        this(appSdkKey, driverId, GallevoDriveDetectionMode.AUTO_ON);
    }

    /**
     * Reads the shape toJson writes. sdkKey, driverId, driveDetectionMode and driverAttributes are
     * required: getString and getJSONObject throw JSONException when one is missing, and valueOf
     * throws IllegalArgumentException for a mode name that matches no constant. The remaining keys
     * are optional and keep their field defaults when absent.
     */
    public GallevoConfiguration(JSONObject object) throws JSONException {
        this.sdkKey = object.getString("sdkKey");
        this.driverId = object.getString("driverId");
        this.driveDetectionMode =
                GallevoDriveDetectionMode.valueOf(object.getString("driveDetectionMode"));
        this.driverAttributes = new GallevoDriverAttributes(object.getJSONObject("driverAttributes"));
        if (object.has("region")) {
            // Region is stored as its integer value and mapped back through findByValue.
            this.region = GallevoRegion.findByValue(object.getInt("region"));
        }
        if (object.has("implementsMultipleAccidentCallbacks")) {
            this.implementsMultipleAccidentCallbacks =
                    object.getBoolean("implementsMultipleAccidentCallbacks");
        }
        if (object.has("enabledBluetoothDriveStart")) {
            this.enabledBluetoothDriveStart = object.getBoolean("enabledBluetoothDriveStart");
        }
    }

    public GallevoDriverAttributes getDriverAttributes() {
        return this.driverAttributes;
    }

    public String getDriverId() {
        return this.driverId;
    }

    public boolean getEnabledBluetoothDriveStart() {
        return this.enabledBluetoothDriveStart;
    }

    public boolean getImplementsMultipleAccidentCallbacks() {
        return this.implementsMultipleAccidentCallbacks;
    }

    public GallevoRegion getRegion() {
        return this.region;
    }

    public ServiceConfig getServiceConfig() {
        return this.serviceConfig;
    }

    /**
     * Identifies the platform and device in uploads.
     */
    public String getUserAgent() {
        // Built from android.os.Build in the form Android/<release> (<manufacturer> <model>).
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GallevoConfiguration that = (GallevoConfiguration) o;

        if (implementsMultipleAccidentCallbacks != that.implementsMultipleAccidentCallbacks)
            return false;
        if (enabledBluetoothDriveStart != that.enabledBluetoothDriveStart) {
            return false;
        }
        // Null-tolerant comparisons: two null fields count as a match.
        if (sdkKey != null ? !sdkKey.equals(that.sdkKey) : that.sdkKey != null) return false;
        if (driverId != null ? !driverId.equals(that.driverId) : that.driverId != null)
            return false;
        if (region != that.region) return false;
        if (driverAttributes != null ? !driverAttributes.equals(that.driverAttributes) :
                that.driverAttributes != null)
            return false;
        return driveDetectionMode == that.driveDetectionMode;

    }

    public String getSdkKey() {
        return sdkKey;
    }

    public GallevoDriveDetectionMode getDriveDetectionMode() {
        return driveDetectionMode;
    }

    public void setDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
        this.driveDetectionMode = driveDetectionMode;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals in a multiply-by-31 chain, with booleans contributing
        // 1 or 0, so equal configurations hash alike.
        int result = sdkKey != null ? sdkKey.hashCode() : 0;
        result = 31 * result + (driverId != null ? driverId.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (driverAttributes != null ? driverAttributes.hashCode() : 0);
        result = 31 * result + (driveDetectionMode != null ? driveDetectionMode.hashCode() : 0);
        result = 31 * result + (implementsMultipleAccidentCallbacks ? 1 : 0);
        result = 31 * result + (enabledBluetoothDriveStart ? 1 : 0);
        return result;
    }

    public void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
        // A null argument becomes an empty attribute set, which keeps driverAttributes non-null
        // for toJson and equals.
        this.driverAttributes = driverAttributes != null ? driverAttributes : new GallevoDriverAttributes();
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("sdkKey", this.sdkKey);
            result.put("driverId", this.driverId);
            // The mode is written by name and the region by integer value, matching how the JSON
            // constructor reads them back.
            result.put("driveDetectionMode", this.driveDetectionMode.name());
            result.put("driverAttributes", this.driverAttributes.toJson());
            result.put("region", this.region.getValue());
            result.put("implementsMultipleAccidentCallbacks", this.implementsMultipleAccidentCallbacks);
            result.put("enabledBluetoothDriveStart", this.enabledBluetoothDriveStart);

        } catch (JSONException e) {
            com.gallevo.sdk.utilities.Logger.d(
                    TAG, "toJson", "GallevoConfiguration.toJson() error: %s", e.getMessage());
            // On JSONException the error is logged and null is returned instead of a partial
            // object, so callers must handle null.
            return null;
        }

        return result;
    }
}
