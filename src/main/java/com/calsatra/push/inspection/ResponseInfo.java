/*
 * Describes one possible response to a check: a required hash, plus title, color string,
 * description and failure-response text. It is built from JSON or from a Parcel. writeToParcel
 * writes the five strings as hash, title, color, desc, failResponse, and the private Parcel
 * constructor reads them back in that order, rejecting any null. getColorValue turns the stored
 * color string into an int through AppUtils.helper.parseColorSafely.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import com.calsatra.push.utils.AppUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseInfo implements Parcelable {
    
    private final String color;
    private final String desc;
    private final String failResponse;
    private final String hash;
    private final String title;

    private ResponseInfo(Parcel parcel) {
        String hash = parcel.readString();
        // checkNotNull throws when the parcel yields a null string, so every field is non-null
        // after a parcel read.
        Intrinsics.checkNotNull(hash);
        Intrinsics.checkNotNullExpressionValue(hash, "parcel.readString()!!");
        this.hash = hash;
        String title = parcel.readString();
        Intrinsics.checkNotNull(title);
        Intrinsics.checkNotNullExpressionValue(title, "parcel.readString()!!");
        this.title = title;
        String color = parcel.readString();
        Intrinsics.checkNotNull(color);
        Intrinsics.checkNotNullExpressionValue(color, "parcel.readString()!!");
        this.color = color;
        String desc = parcel.readString();
        Intrinsics.checkNotNull(desc);
        Intrinsics.checkNotNullExpressionValue(desc, "parcel.readString()!!");
        this.desc = desc;
        String failResponse = parcel.readString();
        Intrinsics.checkNotNull(failResponse);
        Intrinsics.checkNotNullExpressionValue(failResponse, "parcel.readString()!!");
        this.failResponse = failResponse;
    }

    public ResponseInfo(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // getString throws JSONException when "hash" is missing, so such an object is rejected.
        // The other keys use optString, which gives an empty string when absent.
        String hash = jsonObject.getString("hash");
        Intrinsics.checkNotNullExpressionValue(hash, "jsonObject.getString(\"hash\")");
        this.hash = hash;
        String title = jsonObject.optString("title");
        Intrinsics.checkNotNullExpressionValue(title, "jsonObject.optString(\"title\")");
        this.title = title;
        String color = jsonObject.optString("color");
        Intrinsics.checkNotNullExpressionValue(color, "jsonObject.optString(\"color\")");
        this.color = color;
        String desc = jsonObject.optString("desc");
        Intrinsics.checkNotNullExpressionValue(desc, "jsonObject.optString(\"desc\")");
        this.desc = desc;
        String failResponse = jsonObject.optString("fail_response");
        Intrinsics.checkNotNullExpressionValue(failResponse, "jsonObject.optString(\"fail_response\")");
        this.failResponse = failResponse;
    }

    /**
     * The color is parsed again on each call; nothing is cached.
     */
    public final int getColorValue() {
        return AppUtils.helper.parseColorSafely(this.color);
    }

    public final String getColor() {
        return this.color;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final String getFailResponse() {
        return this.failResponse;
    }

    public final String getHash() {
        return this.hash;
    }

    public final String getTitle() {
        return this.title;
    }

    public String toString() {
        return "{color='" + this.color + '\'' + ", desc='" + this.desc + '\'' + ", failResponse='" + this.failResponse + '\'' + ", hash='" + this.hash + '\'' + ", title='" + this.title + '\'' + '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.hash);
        parcel.writeString(this.title);
        parcel.writeString(this.color);
        parcel.writeString(this.desc);
        parcel.writeString(this.failResponse);
    }

    public static final class Creator implements Parcelable.Creator<ResponseInfo> {
        private Creator() {
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        public ResponseInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "source");
            // Goes through the public marker constructor because the Parcel constructor itself is
            // private.
            return new ResponseInfo(parcel, null);
        }

        public ResponseInfo[] newArray(int i) {
            return new ResponseInfo[i];
        }
    }
    
    public ResponseInfo(Parcel parcel, DefaultConstructorMarker marker) {
        this(parcel);
    }

    /**
     * The marker argument is unused, so null is passed.
     */
    public static final Creator CREATOR = new Creator(null);
}
