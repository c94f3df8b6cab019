/*
 * Holds one answer to an inspection check: at most one of five value kinds (percent int, float,
 * plain boolean, pass boolean, N/A boolean), plus a comment and an image path. Each typed
 * constructor sets a single kind, except the four-argument one, which sets pass and N/A together.
 * getValue returns the kind that is set, and equals compares that value together with comment and
 * image path. The Parcel form writes all five kinds in a fixed order, then the two strings, and
 * the private Parcel constructor reads them back in that same order.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class CheckValue implements Parcelable {

    private Float floatValue;
    private Integer percentValue;
    private Boolean boolValue;
    private Boolean passValue;
    private Boolean naValue;
    private String comment;
    private String imagePath;

    public CheckValue(Integer percentValue, String comment, String imagePath) {
        this.percentValue = percentValue;
        this.comment = comment;
        this.imagePath = imagePath;
    }

    public CheckValue(Float floatValue, String comment, String imagePath) {
        this.floatValue = floatValue;
        this.comment = comment;
        this.imagePath = imagePath;
    }

    public CheckValue(Boolean boolValue, String comment, String imagePath) {
        this.boolValue = boolValue;
        this.comment = comment;
        this.imagePath = imagePath;
    }

    /**
     * If both passValue and naValue are non-null, getValue sees two kinds set and returns null.
     * With passValue null and naValue set, it returns naValue.
     */
    public CheckValue(Boolean passValue, String comment, String imagePath, Boolean naValue) {
        this.passValue = passValue;
        this.naValue = naValue;
        this.comment = comment;
        this.imagePath = imagePath;
    }

    public CheckValue(JSONObject object) throws JSONException {
        // Only the first key found, in the order bool, float, percent, pass, N/A, is used. For
        // example, {"mPercentValue":80,"mPassValue":true} sets only percentValue to 80. opt
        // returns null only when the key is absent. The float goes through the double's string
        // form, so 1.5 becomes "1.5" and then 1.5f.
        if (object.opt("mBoolValue") != null)
            this.boolValue = object.getBoolean("mBoolValue");
        else if (object.opt("mFloatValue") != null)
            this.floatValue = Float.valueOf(String.valueOf(object.optDouble("mFloatValue")));
        else if (object.opt("mPercentValue") != null)
            this.percentValue = object.optInt("mPercentValue");
        else if ((object.opt("mPassValue") != null))
            this.passValue = object.getBoolean("mPassValue");
        else if ((object.opt("mNAValue") != null))
            this.naValue = object.getBoolean("mNAValue");

        // optString returns an empty string when the key is missing, so strings built from JSON
        // are not null in that case.
        this.imagePath = object.optString("mImagePath");
        this.comment = object.optString("mComment");
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public String getComment() {
        return comment;
    }

    public Float getFloatValue() {
        return floatValue;
    }

    public String getImagePath() {
        return imagePath;
    }

    public Boolean getNaValue() {
        return naValue;
    }

    public Boolean getPassValue() {
        return passValue;
    }

    public Integer getPercentValue() {
        return percentValue;
    }

    /**
     * Returns whichever single kind is set; a caller's cast to another kind fails with
     * ClassCastException. With no kind set, the first branch returns the null
     * percentValue. With two or more set, it returns null.
     */
    public Object getValue() {
        // Each branch requires the other four kinds to be null. Because percent is tested first,
        // an object with no kind set returns percentValue, which is null.
        if (this.boolValue == null && this.floatValue == null && this.naValue == null && this.passValue == null)
            return this.percentValue;
        else if (this.boolValue == null && this.percentValue == null && this.naValue == null && this.passValue == null)
            return this.floatValue;
        else if (this.floatValue == null && this.percentValue == null && this.naValue == null && this.passValue == null)
            return this.boolValue;
        else if (this.floatValue == null && this.percentValue == null && this.boolValue == null && this.passValue == null)
            return this.naValue;
        else if (this.floatValue == null && this.percentValue == null && this.boolValue == null && this.naValue == null)
            return this.passValue;
        return null;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        // isAssignableFrom also accepts subclasses of CheckValue.
        if (!CheckValue.class.isAssignableFrom(obj.getClass()))
            return false;

        final CheckValue other = (CheckValue) obj;

        // Compares getValue results, so the field holding a value does not matter. A plain boolean
        // true and a pass value of true with N/A null compare equal, while Integer 1 and Float
        // 1.0f do not.
        if (this.getValue() == null ? other.getValue() != null : !this.getValue().equals(other.getValue())) {
            return false;
        }

        if (this.comment == null ? other.getComment() != null : !this.comment.equals(other.getComment())) {
            return false;
        }

        return !(this.imagePath == null ? other.getImagePath() != null : !this.imagePath.equals(other.getImagePath()));
    }

    @Override
    public String toString() {
        String json = "{";
        // The probe order here (bool, percent, float, pass, N/A) differs from the JSON
        // constructor's order. With no kind set, the result starts "{, mComment=".
        if (this.boolValue != null)
            json = "{" + "mBoolValue=" + boolValue;
        else if (this.percentValue != null)
            json = "{" + "mPercentValue=" + percentValue;
        else if (this.floatValue != null)
            json = "{" + "mFloatValue=" + floatValue;
        else if (this.passValue != null)
            json = "{" + "mPassValue=" + passValue;
        else if (this.naValue != null)
            json = "{" + "mNAValue=" + naValue;

        return json +
                ", mComment='" + comment + '\'' +
                ", mImagePath='" + imagePath + '\'' +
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
        // writeValue records a type tag with each value, so a null kind is read back as null.
        dest.writeValue(this.boolValue);
        dest.writeValue(this.passValue);
        dest.writeValue(this.naValue);
        dest.writeValue(this.percentValue);
        dest.writeValue(this.floatValue);
        dest.writeString(this.comment);
        dest.writeString(this.imagePath);
    }

    /**
     * The reads must follow writeToParcel's order: bool, pass, N/A, percent, float, comment, image
     * path.
     */
    private CheckValue(Parcel in) {
        this.boolValue = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.passValue = (Boolean) in.readValue(String.class.getClassLoader());
        this.naValue = (Boolean) in.readValue(String.class.getClassLoader());
        this.percentValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.floatValue = (Float) in.readValue(Float.class.getClassLoader());
        this.comment = in.readString();
        this.imagePath = in.readString();
    }

    public static final Parcelable.Creator<CheckValue> CREATOR = new Parcelable.Creator<CheckValue>() {
        @Override
        public CheckValue createFromParcel(Parcel source) {
            return new CheckValue(source);
        }

        @Override
        public CheckValue[] newArray(int size) {
            return new CheckValue[size];
        }
    };
    /*
     * End of Parcelable override methods
     */
}
