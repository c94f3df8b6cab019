/*
 * Holds one failed item (a hash, a count, a colour, a title and a failure response) and carries it
 * across Android parcels. writeToParcel writes the five fields in the order hash, count, color,
 * title, failResponse, and the private Parcel constructor reads them back in that same order, so
 * both must change together. CREATOR builds instances through the marker constructor, which only
 * forwards to the private one.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FailedItem implements Parcelable {
    private String hash;
    private int count;
    private String color;
    private String title;
    private String failResponse;

    /**
     * Only hash is checked; a null hash fails here, while color, title and failResponse are stored
     * as read, null included.
     */
    private FailedItem( Parcel in ){
        String hash = in.readString();
        Intrinsics.checkNotNull(hash);
        Intrinsics.checkNotNullExpressionValue(hash, "`in`.readString()!!");
        this.hash = hash;
        this.count = in.readInt();
        this.color = in.readString();
        this.title = in.readString();
        this.failResponse = in.readString();
    }

    /**
     * Public bridge that lets the nested Creator reach the private constructor; the marker is
     * ignored and callers pass null.
     */
    public FailedItem(Parcel in, DefaultConstructorMarker marker) {
        this(in);
    }

    public FailedItem(String hash, int count, String color, String title, String failResponse) {
        Intrinsics.checkNotNullParameter(hash, "hash");
        Intrinsics.checkNotNullParameter(color, "color");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(failResponse, "failResponse");
        this.hash = hash;
        this.count = count;
        this.color = color;
        this.title = title;
        this.failResponse = failResponse;
    }

    public final String getColor() {
        return this.color;
    }

    public final int getCount() {
        return this.count;
    }

    public final String getFailResponse() {
        return this.failResponse;
    }

    public final String getHash() {
        return this.hash;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        // Only the hash is quoted, e.g. FailedItem(hash='ab', count=2, color=...).
        return "FailedItem(hash='" + this.hash + "', count=" + this.count + ", color=" + this.color + ", title=" + this.title + ", failResponse=" + this.failResponse + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeString(this.hash);
        dest.writeInt(this.count);
        dest.writeString(this.color);
        dest.writeString(this.title);
        dest.writeString(this.failResponse);
    }

    /**
     * Android looks up this static field named CREATOR to rebuild instances from a parcel.
     */
    public static final Creator CREATOR = new Creator(null);

    public static final class Creator implements Parcelable.Creator<FailedItem> {

        private Creator() {
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public FailedItem createFromParcel(Parcel source) {
            Intrinsics.checkNotNullParameter(source, "source");
            return new FailedItem(source, null);
        }

        @Override
        public FailedItem[] newArray(int size) {
            return new FailedItem[size];
        }

    }
}
