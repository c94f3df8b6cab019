/*
 * Holds one inspection template: hash, title, description, last-inspection text, last-completed
 * int, and a list of failed items. The JSON constructor requires "hash"; the other fields stay
 * null when their key is missing or JSON null, and the "failed" array becomes FailedItem objects.
 * The Parcel order is hash, title, desc, lastCompleted, lastInspection, failedItems, so
 * lastCompleted comes before lastInspection, unlike the field declarations. The writer and the
 * reader must keep that order.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Template implements Parcelable {

    private String hash;
    private String title;
    private String desc;
    private String lastInspection;
    private Integer lastCompleted;
    private ArrayList<FailedItem> failedItems;

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    public Template(String hash, String title, String description, String lastInspection, Integer lastCompleted, ArrayList<FailedItem> failedItems) {
        this.hash = hash;
        this.title = title;
        this.desc = description;
        this.lastInspection = lastInspection;
        this.lastCompleted = lastCompleted;
        this.failedItems = failedItems;
    }

    private Template(Parcel in) {
        this.hash = in.readString();
        this.title = in.readString();
        this.desc = in.readString();
        // readValue pairs with writeValue in writeToParcel, so a null lastCompleted comes back as
        // null.
        this.lastCompleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastInspection = in.readString();
        // Pairs with writeTypedList, which also round-trips a null list as null.
        this.failedItems = in.createTypedArrayList(FailedItem.CREATOR);
    }

    public Template(JSONObject object) throws JSONException {
        this.hash = object.getString("hash");
        // isNull is true for both a missing key and an explicit JSON null, so these fields stay
        // null rather than becoming empty strings.
        if (!object.isNull("title"))
            this.title = object.optString("title");
        if (!object.isNull("desc"))
            this.desc = object.optString("desc");
        if (!object.isNull("last_completed"))
            this.lastCompleted = object.optInt("last_completed");
        if (!object.isNull("last_inspection"))
            this.lastInspection = object.optString("last_inspection");

        // optJSONArray returns null when "failed" is missing or not an array, and failedItems then
        // stays null. An empty array gives an empty list instead.
        final JSONArray failedItems = object.optJSONArray("failed");
        if (failedItems != null) {

            if (this.failedItems == null)
                this.failedItems = new ArrayList<>();

            for (int i = 0; i < failedItems.length(); i++) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // constructor. Missing element keys fall back to 0 for count and an empty string
                // for the strings.
                final JSONObject jsonObject = failedItems.getJSONObject(i);
                final FailedItem failedItem = new FailedItem(
                        jsonObject.optString("hash"),
                        jsonObject.optInt("count"),
                        jsonObject.optString("color"),
                        jsonObject.optString("title"),
                        jsonObject.optString("fail_response"));
                this.failedItems.add(failedItem);
            }
        }
    }

    public String getDesc() {
        return desc;
    }

    public ArrayList<FailedItem> getFailedItems() {
        return failedItems;
    }

    public String getHash() {
        return hash;
    }

    public Integer getLastCompleted() {
        return lastCompleted;
    }

    public String getLastInspection() {
        return lastInspection;
    }

    public String getTitle() {
        return title;
    }


    @Override
    public String toString() {
        return "Template{mHash='" + hash + '\'' +
                ", mTitle='" + title + '\'' +
                ", mDescription='" + desc + '\'' +
                ", mLastInspection='" + lastInspection + '\'' +
                ", mLastCompleted=" + lastCompleted +
                ", mFailedItems=" + failedItems +
                '}';
    }

    /*
     * Parcelable override methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.hash);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeValue(this.lastCompleted);
        dest.writeString(this.lastInspection);
        dest.writeTypedList(this.failedItems);
    }
    /*
     * End of parcelable override methods
     */
}
