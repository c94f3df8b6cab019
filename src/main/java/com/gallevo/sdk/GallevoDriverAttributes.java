/*
 * Stores driver attributes as string key-value pairs together with a count of custom attributes,
 * and reads typed values such as group, priority and vehicle type from fixed keys. toJson and the
 * JSON constructor round-trip both the map and the count. getJsonForUpload emits a flat object of
 * the attributes alone.
 */
package com.gallevo.sdk;

import com.gallevo.sdk.detection.VehicleType;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GallevoDriverAttributes {
    private static final String TAG = "GallevoDriverAttributes";

    private HashMap<String, String> attributes = new HashMap<>();
    private int numCustomAttributes = 0;

    public GallevoDriverAttributes() {
    }

    /**
     * Expects the nested form toJson writes; a missing numCustomAttributes or attributes key
     * throws JSONException.
     */
    public GallevoDriverAttributes(JSONObject object) throws JSONException {
        this.numCustomAttributes = object.getInt("numCustomAttributes");
        JSONObject attributesObj = object.getJSONObject("attributes");
        Iterator<String> attributeKeys = attributesObj.keys();
        while(attributeKeys.hasNext()) {
            String key = attributeKeys.next();
            this.attributes.put(key, attributesObj.getString(key));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GallevoDriverAttributes
                && attributes.equals(((GallevoDriverAttributes)o).attributes)
                && numCustomAttributes == ((GallevoDriverAttributes)o).numCustomAttributes
                ;
    }

    @Override
    public int hashCode() {
        // XOR of the map's hash and the count, consistent with equals comparing exactly those two
        // values.
        return attributes.hashCode() ^ numCustomAttributes;
    }

    public String getGroup() {
        // Returns null when no Group attribute is set.
        return attributes.get("Group");
    }

    /**
     * Copies only the attribute pairs, for example {"Group":"A"}, without numCustomAttributes, and
     * returns null if serialisation fails.
     */
    public String getJsonForUpload() {
        try {
            JSONObject result = new JSONObject();
            for (String key : attributes.keySet()) {
                result.put(key, attributes.get(key));
            }
            return result.toString();
        } catch (JSONException e) {
            com.gallevo.sdk.utilities.Logger.d(
                    TAG,
                    "getJsonForUpload",
                    "GallevoDriverAttributes.getAttributesJsonString() error: %s",
                    e.getMessage());
            return null;
        }
    }

    public PriorityLevel getPriorityLevel() {
        String priority = attributes.get("Priority");
        if (priority == null) {
            return PriorityLevel.LEVEL_DEFAULT;
        }

        // A non-numeric Priority makes Integer.valueOf throw NumberFormatException. "1" maps to
        // LEVEL_1; "0" and every other number map to LEVEL_DEFAULT.
        int priorityValue = Integer.valueOf(priority);
        switch (priorityValue) {
            case 0:
                return PriorityLevel.LEVEL_DEFAULT;
            case 1:
                return PriorityLevel.LEVEL_1;
            default:
                return PriorityLevel.LEVEL_DEFAULT;
        }
    }

    public GallevoVehicleType getVehicleType() {
        String vehicleTypeStr = attributes.get("VehicleType");
        if (vehicleTypeStr == null) {
            return null;
        }

        // A non-numeric value throws NumberFormatException, and a number VehicleType does not
        // recognise throws IllegalArgumentException below.
        int vehicleTypeValue = Integer.parseInt(vehicleTypeStr);
        VehicleType vehicleType = VehicleType.fromValue(vehicleTypeValue);
        if (vehicleType == null) {
            throw new IllegalArgumentException("Unexpected VehicleType value " + vehicleTypeValue);
        }

        // Only the VehicleType constant at ordinal 2 maps to MOTORCYCLE; every other known value
        // maps to CAR.
        return vehicleType.ordinal() != 2 ? GallevoVehicleType.CAR : GallevoVehicleType.MOTORCYCLE;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("numCustomAttributes", numCustomAttributes);
            JSONObject attributesObj = new JSONObject();
            for (String key : attributes.keySet()) {
                attributesObj.put(key, this.attributes.get(key));
            }
            result.put("attributes", attributesObj);
        } catch (JSONException e) {
            com.gallevo.sdk.utilities.Logger.d(
                    TAG,
                    "toJson",
                    "GallevoDriverAttributes.toJson() error: %s",
                    e.getMessage());
            return null;
        }
        return result;
    }

    public enum PriorityLevel {
        LEVEL_DEFAULT(0),
        LEVEL_1(1),
        ;

        private final int value;
        PriorityLevel(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Prints the numeric value; for example, LEVEL_1 becomes "1".
            return Integer.toString(this.value);
        }
    }
}
