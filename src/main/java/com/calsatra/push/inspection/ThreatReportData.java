/*
 * Holds a title, a content description and an integer rate. It travels by kotlinx serialization
 * through ThreatReportDataSerializer, by Java Serializable, and by Parcel. Parcel writes title,
 * description, rate, and Creator reads them in that order straight into the public constructor, so
 * its null checks apply. equals and hashCode use all three fields.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlin.jvm.internal.Intrinsics;

@kotlinx.serialization.Serializable(with = ThreatReportDataSerializer.class)
public final class ThreatReportData implements Parcelable, Serializable {
    public static final Companion Companion = new Companion(null);
    private String contentDescription;
    private final int rate;
    private String title;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<ThreatReportData> serializer() {
            return ThreatReportDataSerializer.INSTANCE;
        }
    }

    /**
     * A null title or description fails construction before any field is set.
     */
    public ThreatReportData(String title, String contentDescription, int rate) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(contentDescription, "contentDescription");
        this.title = title;
        this.contentDescription = contentDescription;
        this.rate = rate;
    }

    private static final class Creator implements Parcelable.Creator<ThreatReportData> {

        public final ThreatReportData createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Java evaluates the arguments left to right, which keeps the read order matched to
            // writeToParcel.
            return new ThreatReportData(parcel.readString(), parcel.readString(), parcel.readInt());
        }

        public final ThreatReportData[] newArray(int i) {
            return new ThreatReportData[i];
        }
    }

    public static final Parcelable.Creator<ThreatReportData> CREATOR = new Creator();

    public final String getContentDescription() {
        return this.contentDescription;
    }

    public final int getRate() {
        return this.rate;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ThreatReportData)) {
            return false;
        }
        ThreatReportData threatReportData = (ThreatReportData) o;
        // The rate is compared as a plain int after the two strings.
        return Intrinsics.areEqual(this.title, threatReportData.title) && Intrinsics.areEqual(this.contentDescription, threatReportData.contentDescription) && this.rate == threatReportData.rate;
    }

    public int hashCode() {
        // With title hash t, description hash d and rate 3, the result is (t*31 + d)*31 + 3,
        // wrapping on overflow.
        return (((this.title.hashCode() * 31) + this.contentDescription.hashCode()) * 31) + this.rate;
    }

    public String toString() {
        return "ThreatReportData(title=" + this.title + ", contentDescription=" + this.contentDescription + ", rate=" + this.rate + ")";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.title);
        parcel.writeString(this.contentDescription);
        parcel.writeInt(this.rate);
    }
}
