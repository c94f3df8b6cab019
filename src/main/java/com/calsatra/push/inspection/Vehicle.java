/*
 * Holds one vehicle: hash, call sign, plate number and type. It can be built directly, from JSON,
 * or from a Parcel. The Parcel order is callSign, plateNumber, type, hash, so hash goes last even
 * though it comes first elsewhere; writeToParcel and the Parcel constructor must agree on this.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Vehicle implements Parcelable {
    private String hash;
    private String callSign;
    private String plateNumber;
    private String type;

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public Vehicle(String hash, String callSign, String plateNumber, String type) {
        this.hash = hash;
        this.callSign = callSign;
        this.plateNumber = plateNumber;
        this.type = type;
    }

    /**
     * Reads in writeToParcel's order. It is protected, so subclasses can reuse it.
     */
    protected Vehicle(Parcel in) {
        this.callSign = in.readString();
        this.plateNumber = in.readString();
        this.type = in.readString();
        this.hash = in.readString();
    }

    public Vehicle(JSONObject object) throws JSONException {
        // getString throws JSONException when "hash" is missing. The other fields stay null when
        // their key is absent or JSON null.
        this.hash = object.getString("hash");

        if (!object.isNull("call_sign"))
            this.callSign = object.optString("call_sign");
        if (!object.isNull("plate_number"))
            this.plateNumber = object.optString("plate_number");
        if (!object.isNull("type"))
            this.type = object.optString("type");
    }

    public String getCallSign() {
        return callSign;
    }

    public String getHash() {
        return hash;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Vehicle{mHash='" + hash + '\'' +
                ", mCallSign='" + callSign + '\'' +
                ", mPlateNumber='" + plateNumber + '\'' +
                ", mType='" + type + '\'' +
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
        dest.writeString(this.callSign);
        dest.writeString(this.plateNumber);
        dest.writeString(this.type);
        dest.writeString(this.hash);
    }
    /*
     * End of parcelable override methods
     */
}
