/*
 * Pairs a ResponseInfo tag with a list of strings and carries both across Android parcels.
 * writeToParcel writes the tag as a nested Parcelable and then the list, and the private
 * constructor reads them in that order. CREATOR reaches that constructor through the marker
 * overload.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TaggedValues implements Parcelable {
    private ResponseInfo tag;
    private ArrayList<String> value;

    private TaggedValues(Parcel parcel)
    {
        // ResponseInfo's class loader is passed so the nested object's class can be found. Unlike
        // the public constructor, nothing here rejects a null tag or list.
        this.tag  = parcel.readParcelable(ResponseInfo.class.getClassLoader());
        this.value = parcel.createStringArrayList();
    }

    public TaggedValues(Parcel parcel, DefaultConstructorMarker marker) {
        this(parcel);
    }

    public TaggedValues(ResponseInfo tag, ArrayList<String> value) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(value, "value");
        this.tag = tag;
        this.value = value;
    }

    public final ArrayList<String> getValue() {
        return this.value;
    }

    public final ResponseInfo getTag() {
        return this.tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The flags are passed on to the tag's own writing.
        dest.writeParcelable(this.tag, flags);
        dest.writeStringList(this.value);
    }

    public static final Creator CREATOR = new Creator(null);

    public static final class Creator implements Parcelable.Creator<TaggedValues> {

        private Creator() {
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public TaggedValues createFromParcel(Parcel source) {
            Intrinsics.checkNotNullParameter(source, "source");
            return new TaggedValues(source, null);
        }

        @Override
        public TaggedValues[] newArray(int size) {
            return new TaggedValues[size];
        }

    }
}
