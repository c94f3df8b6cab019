/*
 * Holds one inspection of a vehicle against a template: a hash, start and completion ints,
 * optional coordinates, the failed items found and a numeric status. Instances come from a JSON
 * object, from a Parcel through CREATOR, or from live values with an Android Location. toJson
 * writes the key names the JSON constructor reads, and writeToParcel writes fields in the order
 * the Parcel constructor reads them back. statusText turns the status into a localised label, and
 * toLocation rebuilds a Location from the stored coordinates.
 */
package com.calsatra.push.inspection;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.calsatra.push.R;
import com.calsatra.push.Smart24;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inspection record linking a vehicle, a template and the failed items found. It round-trips
 * through JSON (constructor and toJson) and through a Parcel; key names and field order must
 * stay matched in each pair.
 */
public final class Inspection implements Parcelable {
    /**
     * startedDate and completedDate are plain ints that pass through JSON and Parcel unchanged;
     * nothing here converts or checks them.
     */
    private final int completedDate;
    private final String hash;
    /**
     * Both coordinates are null when built from a null Location, and NaN when the JSON lacked the
     * keys, because optDouble returns NaN for a missing key.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Only status has a setter; every other field keeps the value it got at construction.
     */
    private int status;
    private final int startedDate;
    private final Vehicle vehicle;
    private final Template template;
    /**
     * Held by reference, so a list passed to the value constructor stays shared with the caller.
     */
    private ArrayList<FailedItem> failedItems;

    /**
     * Android finds this static field by the name CREATOR to rebuild instances written by
     * writeToParcel.
     */
    public static final InspectionCreator CREATOR = new InspectionCreator(null);

    public static final class InspectionCreator implements Parcelable.Creator<Inspection> {
        private InspectionCreator() {
        }

        /**
         * The marker argument is ignored; this public constructor only exposes the private one.
         */
        public InspectionCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Inspection createFromParcel(Parcel source) {
            Intrinsics.checkNotNullParameter(source, "source");
            // Passes a null marker to reach the private Parcel constructor, which does the
            // reading.
            return new Inspection(source, null);
        }

        public Inspection[] newArray(int size) {
            // The array holds only nulls; Parcel list reads fill it.
            return new Inspection[size];
        }
    }

    public String toString() {
        // Labels the list as failedItem, the JSON key name, rather than by its field name.
        return "Inspection(hash='" + this.hash + "', vehicle=" + this.vehicle + ", template=" + this.template + ", startedDate=" + this.startedDate + ", completedDate=" + this.completedDate + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", failedItem=" + this.failedItems + ", status=" + this.status + ')';
    }

    /**
     * Reads the shape that toJson writes. completedDate, hash, startedDate, status,
     * failedItem, template and vehicle are required and throw JSONException when absent; latitude
     * and longitude are optional.
     */
    public Inspection(JSONObject jsonObject) throws JSONException {
        // Throws at once on a null argument, before any key is read.
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        this.completedDate = jsonObject.getInt("completedDate");
        String string = jsonObject.getString("hash");
        Intrinsics.checkNotNullExpressionValue(string, "jsonObject.getString(\"hash\")");
        this.hash = string;
        // A missing latitude or longitude is stored as NaN, not null; toJson later skips both keys
        // when either is NaN.
        this.latitude = Double.valueOf(jsonObject.optDouble("latitude"));
        this.longitude = Double.valueOf(jsonObject.optDouble("longitude"));
        this.startedDate = jsonObject.getInt("startedDate");
        this.status = jsonObject.getInt("status");
        this.failedItems = new ArrayList<>();
        // The three nested values are fetched before any item is parsed, so a missing failedItem,
        // template or vehicle throws first.
        JSONArray jArray = jsonObject.getJSONArray("failedItem");
        JSONObject jTempObj = jsonObject.getJSONObject("template");
        JSONObject vehObj = jsonObject.getJSONObject("vehicle");
        int size = jArray.length();
        // The size check keeps the do-while from reading index 0 of an empty array; with three
        // items the body runs for indexes 0, 1 and 2.
        if (size > 0) {
            int i = 0;
            do {
                int index = i;
                i++;
                // Every key of an inspection-level item is required, so a missing color, count,
                // failResponse, hash or title throws JSONException.
                JSONObject jObject = jArray.getJSONObject(index);
                String color = jObject.getString("color");
                int count = jObject.getInt("count");
                String failResponse = jObject.getString("failResponse");
                String failedItemHash = jObject.getString("hash");
                String title = jObject.getString("title");
                Intrinsics.checkNotNullExpressionValue(failedItemHash, "failedItemHash");
                Intrinsics.checkNotNullExpressionValue(color, "color");
                Intrinsics.checkNotNullExpressionValue(title, "title");
                Intrinsics.checkNotNullExpressionValue(failResponse, "failResponse");
                // FailedItem takes hash, count, color, title and failResponse in that order, which
                // differs from the order the keys were read.
                this.failedItems.add(new FailedItem(failedItemHash, count, color, title, failResponse));
            } while (i < size);
        }

        // isNull is true for an absent key and for an explicit JSON null, so either leaves the
        // field null; without the check optString would turn a JSON null into the text "null".
        String hash = jTempObj.isNull("mHash") ? null : jTempObj.optString("mHash");
        String title = jTempObj.isNull("mTitle") ? null : jTempObj.optString("mTitle");
        String description = jTempObj.isNull("mDescription") ? null : jTempObj.optString("mDescription");
        // Boxed so that an absent mLastCompleted can stay null instead of becoming 0.
        Integer lastCompleted = jTempObj.isNull("mLastCompleted") ? null : Integer.valueOf(jTempObj.optInt("mLastCompleted"));
        String lastInspection = jTempObj.isNull("mLastInspection") ? null : jTempObj.optString("mLastInspection");
        ArrayList<FailedItem> tempFailedItems = null;
        // optJSONArray returns null when mFailedItems is absent or not an array, leaving the
        // template list null; an empty array gives an empty list instead.
        JSONArray tempArray = jTempObj.optJSONArray("mFailedItems");
        if (tempArray != null) {
            tempFailedItems = new ArrayList<>();
            int jsonSize = tempArray.length();
            if (0 < jsonSize) {
                int jsonIndex = 0;
                do {
                    int jsonSizeIndex = jsonIndex;
                    jsonIndex++;
                    // Getting object from json
                    JSONObject jObj = tempArray.getJSONObject(jsonSizeIndex);
                    // Adding value to list
                    String failedItemHash = jObj.optString("hash");
                    Intrinsics.checkNotNullExpressionValue(failedItemHash, "jObj.optString(\"hash\")");
                    // Template items are read leniently: a missing count becomes 0 and missing
                    // text keys fall back to optString's default, so nothing here throws for
                    // absent keys.
                    int failedItemCount = jObj.optInt("count");
                    String failedItemColor = jObj.optString("color");
                    Intrinsics.checkNotNullExpressionValue(failedItemColor, "jObj.optString(\"color\")");
                    String failedItemTitle = jObj.optString("title");
                    Intrinsics.checkNotNullExpressionValue(failedItemTitle, "jObj.optString(\"title\")");
                    String failedItemFailResponse = jObj.optString("failResponse");
                    Intrinsics.checkNotNullExpressionValue(failedItemFailResponse, "jObj.optString(\"failResponse\")");
                    tempFailedItems.add(new FailedItem(failedItemHash, failedItemCount, failedItemColor, failedItemTitle, failedItemFailResponse));
                } while (jsonIndex < jsonSize);
            }
        }
        // Template takes hash, title, description, lastInspection and then lastCompleted, so the
        // last two are swapped relative to the read order.
        this.template = new Template(hash, title, description, lastInspection, lastCompleted, tempFailedItems);
        // The vehicle hash is required; a vehicle may have no call sign, plate number or type,
        // and toJson then leaves the key out.
        String hashState = vehObj.getString("mHash");
        Intrinsics.checkNotNullExpressionValue(hashState, "vehicleObject.getString(\"mHash\")");
        String mCallSign = vehObj.isNull("mCallSign") ? null : vehObj.optString("mCallSign");
        String mPlateNumber = vehObj.isNull("mPlateNumber") ? null : vehObj.optString("mPlateNumber");
        String mType = vehObj.isNull("mType") ? null : vehObj.optString("mType");
        // Vehicle takes hash, call sign, plate number and type in that order.
        this.vehicle = new Vehicle(hashState, mCallSign, mPlateNumber, mType);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; swapping any two reads would
     * shift every later value into the wrong field.
     */
    private Inspection(Parcel parcel) {
        String hash = parcel.readString();
        // Hash, vehicle and template must have been written non-null; checkNotNull throws
        // NullPointerException if the parcel held null.
        Intrinsics.checkNotNull(hash);
        Intrinsics.checkNotNullExpressionValue(hash, "`in`.readString()!!");
        this.hash = hash;
        Parcelable vehicle = parcel.readParcelable(Vehicle.class.getClassLoader());
        Intrinsics.checkNotNull(vehicle);
        Intrinsics.checkNotNullExpressionValue(vehicle, "`in`.readParcelable(Vehicle::class.java.classLoader)!!");
        this.vehicle = (Vehicle) vehicle;
        Parcelable template = parcel.readParcelable(Template.class.getClassLoader());
        Intrinsics.checkNotNull(template);
        Intrinsics.checkNotNullExpressionValue(template, "`in`.readParcelable(Template::class.java.classLoader)!!");
        this.template = (Template) template;
        this.startedDate = parcel.readInt();
        this.completedDate = parcel.readInt();
        // readValue returns the boxed value that was written, so a written null comes back as null
        // and a Double as a Double; any other type becomes null through the instanceof checks.
        Object latitudeValue = parcel.readValue(Boolean.TYPE.getClassLoader());
        Double longitude = null;
        this.latitude = latitudeValue instanceof Double ? (Double) latitudeValue : null;
        Object longitudeValue = parcel.readValue(Boolean.TYPE.getClassLoader());
        if (longitudeValue instanceof Double) {
            longitude = (Double) longitudeValue;
        }
        this.longitude = longitude;
        // A fresh list receives the entries that writeList stored.
        this.failedItems = new ArrayList<>();
        Intrinsics.checkNotNull(this.failedItems);
        parcel.readList(this.failedItems, FailedItem.class.getClassLoader());
        // Status is read last, matching its place at the end of writeToParcel.
        this.status = parcel.readInt();
    }

    public Inspection(Parcel parcel, DefaultConstructorMarker defaultConstructorMarker) {
        // Reached from CREATOR; the marker argument is unused.
        this(parcel);
    }

    /**
     * Builds an inspection from live values; location may be null, and then both coordinates are
     * null, otherwise both come from it together.
     */
    public Inspection(String hash,
                      Vehicle vehicle,
                      Template template,
                      int startedDate,
                      int completedDate,
                      Location location,
                      ArrayList<FailedItem> failedItem,
                      int status) {
        Intrinsics.checkNotNullParameter(hash, "hash");
        Intrinsics.checkNotNullParameter(vehicle, "vehicle");
        Intrinsics.checkNotNullParameter(template, "template");
        // hash, vehicle, template and failedItem must be non-null, or checkNotNullParameter
        // throws.
        Intrinsics.checkNotNullParameter(failedItem, "failedItem");
        this.hash = hash;
        this.vehicle = vehicle;
        this.template = template;
        this.startedDate = startedDate;
        this.completedDate = completedDate;
        if (location != null) {
            this.latitude = Double.valueOf(location.getLatitude());
            this.longitude = Double.valueOf(location.getLongitude());
        } else {
            this.latitude = null;
            this.longitude = null;
        }
        // The caller's list is stored as is, so later changes by the caller show here and in
        // toJson.
        this.failedItems = failedItem;
        this.status = status;
    }

    public final int getCompletedDate() {
        return this.completedDate;
    }

    public final ArrayList<FailedItem> getFailedItems() {
        // Returns the live list, not a copy.
        return this.failedItems;
    }

    public final String getHash() {
        return this.hash;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final int getStartedDate() {
        return this.startedDate;
    }

    public final int getStatus() {
        return this.status;
    }

    public final Template getTemplate() {
        return this.template;
    }

    public final Vehicle getVehicle() {
        return this.vehicle;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Labels come from string resources through the context returned by Smart24.getAppContext().
     * Status 1 gives pending, 2 and 3 share recently completed, 4 gives recently uploaded, and any
     * other value, for example 0, gives an empty string.
     */
    public final String statusText(int status) {
        switch (status) {
            case 1:
                String pending = Smart24.getAppContext().getString(R.string.pending);
                Intrinsics.checkNotNullExpressionValue(pending, "getAppContext().getString(R.string.pending)");
                return pending;
            case 2:
            case 3:
                String completed = Smart24.getAppContext().getString(R.string.recently_completed);
                Intrinsics.checkNotNullExpressionValue(completed, "getAppContext().getString(R.string.recently_completed)");
                return completed;
            case 4:
                String uploaded = Smart24.getAppContext().getString(R.string.recently_uploaded);
                Intrinsics.checkNotNullExpressionValue(uploaded, "getAppContext().getString(R.string.recently_uploaded)");
                return uploaded;
            default:
                return "";
        }
    }

    /**
     * Writes the shape the JSON constructor reads. Null template fields are left out, while
     * mFailedItems is always written, so a template with a null item list reads back with an empty
     * list.
     */
    public final JSONObject toJson() {
        try {
            JSONObject jSonRoot = new JSONObject();
            jSonRoot.put("completedDate", this.completedDate);
            jSonRoot.put("hash", this.hash);

            // org.json rejects NaN in put(double) with JSONException, so coordinates are written
            // only as a pair and only when both are non-null and not NaN; latitude 48.1 with
            // longitude NaN writes neither key.
            if (this.latitude != null && !Double.isNaN(this.latitude.doubleValue()) && this.longitude != null && !Double.isNaN(this.longitude.doubleValue())) {
                jSonRoot.put("latitude", this.latitude.doubleValue());
                jSonRoot.put("longitude", this.longitude.doubleValue());
            }
            jSonRoot.put("startedDate", this.startedDate);
            jSonRoot.put("status", this.status);

            // Iterating the failed items
            // ** Json failed items as array
            JSONArray jFailedArray = new JSONArray();
            ArrayList<FailedItem> itemsList = this.failedItems;
            // Each item becomes an object with the same five keys the constructor requires; an
            // empty list writes an empty array.
            int itemLen = itemsList.size();
            int counterFailedItems = 0;
            if (counterFailedItems < itemLen) {
                do {
                    int index = counterFailedItems;
                    ++counterFailedItems;

                    JSONObject jTempObj = new JSONObject();
                    jTempObj.put("title", itemsList.get(index).getTitle());
                    jTempObj.put("count", itemsList.get(index).getCount());
                    jTempObj.put("color", itemsList.get(index).getColor());
                    jTempObj.put("failResponse", itemsList.get(index).getFailResponse());
                    jTempObj.put("hash", itemsList.get(index).getHash());
                    jFailedArray.put(jTempObj);
                } while (counterFailedItems < itemLen);
            }

            // Written even when empty, because the constructor reads it with getJSONArray and
            // would throw if it were absent.
            jSonRoot.put("failedItem", jFailedArray);

            //*** Json Template as entity

            Template mTemp = this.template;

            // A null template list is written as an empty array.
            ArrayList<FailedItem> templateItems = mTemp.getFailedItems();
            JSONObject jsonTemplate = new JSONObject();
            JSONArray jFailArray = new JSONArray();
            if (templateItems != null) {
                int itemCounter = templateItems.size();
                int counterCounterNumber = 0;
                if (counterCounterNumber < itemCounter) {
                    do {
                        int index = counterCounterNumber;
                        ++counterCounterNumber;
                        JSONObject jTempObj = new JSONObject();
                        jTempObj.put("title", templateItems.get(index).getTitle());
                        jTempObj.put("count", templateItems.get(index).getCount());
                        jTempObj.put("color", templateItems.get(index).getColor());
                        jTempObj.put("failResponse", templateItems.get(index).getFailResponse());
                        jTempObj.put("hash", templateItems.get(index).getHash());
                        jFailArray.put(jTempObj);
                    } while (counterCounterNumber < itemCounter);
                }
            }
            jsonTemplate.put("mFailedItems", jFailArray);
            // Each optional template key is written only when non-null; the constructor maps a
            // missing key back to null.
            if (mTemp.getHash() != null) {
                jsonTemplate.put("mHash", mTemp.getHash());
            }
            if (mTemp.getLastCompleted() != null) {
                Number lastCompleted = mTemp.getLastCompleted();
                Intrinsics.checkNotNullExpressionValue(lastCompleted, "template.lastCompleted");
                // Written as an int so that optInt can read it back.
                jsonTemplate.put("mLastCompleted", lastCompleted.intValue());
            }
            if (mTemp.getLastInspection() != null) {
                jsonTemplate.put("mLastInspection", mTemp.getLastInspection());
            }
            if (mTemp.getTitle() != null) {
                jsonTemplate.put("mTitle", mTemp.getTitle());
            }
            if (mTemp.getDesc() != null) {
                jsonTemplate.put("mDescription", mTemp.getDesc());
            }
            jSonRoot.put("template", jsonTemplate);


            // *** Json Vehicle as entity
            Vehicle mVehicle = this.vehicle;
            JSONObject mJsonVehicle = new JSONObject();
            mJsonVehicle.put("mCallSign", mVehicle.getCallSign());
            // The constructor reads mHash with getString, so the vehicle must have a hash for this
            // output to be read back.
            mJsonVehicle.put("mHash", mVehicle.getHash());
            mJsonVehicle.put("mPlateNumber", mVehicle.getPlateNumber());
            mJsonVehicle.put("mType", mVehicle.getType());
            jSonRoot.put("vehicle", mJsonVehicle);
            return jSonRoot;
        } catch (JSONException exception) {
            // Rethrows the same JSONException unchecked; the throw keyword only lets the method
            // end without a return statement.
            throw sneakyThrow(exception);
        }
    }

    /**
     * Can throw JSONException unchecked, in the same way as toJson.
     */
    public final String toJsonString() {
        String jObject = toJson().toString();
        Intrinsics.checkNotNullExpressionValue(jObject, "toJson().toString()");
        return jObject;
    }

    public final Location toLocation() {
        // Returns null when either coordinate is null.
        if (this.latitude == null || this.longitude == null) {
            return null;
        }
        // The new Location carries only latitude and longitude; its other fields keep their
        // defaults.
        Location location = new Location("");
        Double latitude = this.latitude;
        Intrinsics.checkNotNull(latitude);
        location.setLatitude(latitude.doubleValue());
        Double longitude = this.longitude;
        Intrinsics.checkNotNull(longitude);
        location.setLongitude(longitude.doubleValue());
        return location;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * This order is the contract with the Parcel constructor; a new field must go in at the same
     * position in both methods.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.hash);
        parcel.writeParcelable(this.vehicle, flags);
        parcel.writeParcelable(this.template, flags);
        parcel.writeInt(this.startedDate);
        parcel.writeInt(this.completedDate);
        // writeValue stores a type tag with the value, so a null coordinate survives the round
        // trip, which writeDouble could not do.
        parcel.writeValue(this.latitude);
        parcel.writeValue(this.longitude);
        parcel.writeList(this.failedItems);
        // Status goes last, where the Parcel constructor reads it.
        parcel.writeInt(this.status);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, and the cast is erased at run time,
        // so the original exception object is thrown without a throws clause and the method never
        // returns normally.
        throw (T) thrown;
    }
}
