/*
 * Holds one alert: an id, slug, title, detail text, a list of doubles called point, a risk type, a
 * report time and a geography, none of which is reassigned after construction. It travels three
 * ways: kotlinx serialization through AlertsSerializer (reached via Companion.serializer()), Java
 * Serializable, and Android Parcel. For Parcel, writeToParcel and AlertsCreator.createFromParcel
 * must handle the fields in the same order. equals and hashCode cover all eight fields, so two
 * separately built alerts with identical content compare equal.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlin.jvm.internal.Intrinsics;

@kotlinx.serialization.Serializable(with = AlertsSerializer.class)
public final class Alerts implements Parcelable, Serializable {
    
    /**
     * Exposes the same serializer the class annotation names, so callers can get it without
     * reflection.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Only this constructor is reachable from outside; the static Companion field passes null
         * for the marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<Alerts> serializer() {
            return AlertsSerializer.INSTANCE;
        }
    }
    
    private final int id;
    private final String slug;
    private final String title;
    private final String detail;
    /**
     * Stored as the caller's list without copying; any length is accepted, including empty.
     */
    private final List<Double> point;
    private final RiskType riskType;
    private final ReportTime when;
    private final Geography geography;

    /**
     * Each reference argument is checked before any field is set, so a null fails construction.
     * The list is reported under the name "point" and the report time under "when".
     */
    public Alerts(int id, String slug, String title, String detail, List<Double> list, RiskType riskType, ReportTime reportTime, Geography geography) {
        Intrinsics.checkNotNullParameter(slug, "slug");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(detail, "detail");
        Intrinsics.checkNotNullParameter(list, "point");
        Intrinsics.checkNotNullParameter(riskType, "riskType");
        Intrinsics.checkNotNullParameter(reportTime, "when");
        Intrinsics.checkNotNullParameter(geography, "geography");
        this.id = id;
        this.slug = slug;
        this.title = title;
        this.detail = detail;
        this.point = list;
        this.riskType = riskType;
        this.when = reportTime;
        this.geography = geography;
    }

    public final int getId() {
        return this.id;
    }

    public final String getSlug() {
        return this.slug;
    }

    public final String getDetail() {
        return this.detail;
    }

    public final Geography getGeography() {
        return this.geography;
    }

    public final List<Double> getPoint() {
        return this.point;
    }

    public final RiskType getRiskType() {
        return this.riskType;
    }

    public final String getTitle() {
        return this.title;
    }

    public final ReportTime getWhen() {
        return this.when;
    }

    /**
     * Folds the fields with the multiplier 31, starting from id and adding slug, title, detail,
     * point, riskType, when and geography in that order. Integer overflow wraps silently.
     */
    public int hashCode() {
        int result = this.id;
        return (((((((((((((result * 31) + this.slug.hashCode()) * 31) + this.title.hashCode()) * 31) + this.detail.hashCode()) * 31) + this.point.hashCode()) * 31) + this.riskType.hashCode()) * 31) + this.when.hashCode()) * 31) + this.geography.hashCode();
    }

    public String toString() {
        return "Alerts(id=" + this.id + ", slug=" + this.slug + ", title=" + this.title + ", detail=" + this.detail + ", point=" + this.point + ", riskType=" + this.riskType + ", when=" + this.when + ", geography=" + this.geography + ")";
    }

    public int describeContents() {
        return 0;
    }
    
    public static final Companion Companion = new Companion(null);

    /**
     * Compares the cheap int id first, then each reference field with Intrinsics.areEqual. A null
     * or non-Alerts argument fails the instanceof check and returns false.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Alerts)) {
            return false;
        }
        Alerts alerts = (Alerts) object;
        if (this.id != alerts.id) {
            return false;
        }
        if (!Intrinsics.areEqual(this.slug, alerts.slug)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, alerts.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.detail, alerts.detail)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.point, alerts.point)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.riskType, alerts.riskType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.when, alerts.when)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.geography, alerts.geography)) {
            return false;
        }
        return true;
    }

    /**
     * Parcel layout: id, slug, title and detail, then the point count followed by each double,
     * then riskType, when and geography, each writing itself. For example, point [12.5, 41.0]
     * writes 2, 12.5, 41.0.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeInt(this.id);
        parcel.writeString(this.slug);
        parcel.writeString(this.title);
        parcel.writeString(this.detail);
        List<Double> list = this.point;
        // The count is what tells createFromParcel how many doubles to read before the nested
        // objects begin.
        parcel.writeInt(list.size());
        for (Number number : list) {
            parcel.writeDouble(number.doubleValue());
        }
        this.riskType.writeToParcel(parcel, flags);
        this.when.writeToParcel(parcel, flags);
        this.geography.writeToParcel(parcel, flags);
    }

    public static final Parcelable.Creator<Alerts> CREATOR = new AlertsCreator();

    private static final class AlertsCreator implements Creator<Alerts> {
        public final Alerts createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            int id = parcel.readInt();
            String slug = parcel.readString();
            String title = parcel.readString();
            String detail = parcel.readString();
            // The list is presized to the count that writeToParcel stored ahead of the doubles.
            int pointCount = parcel.readInt();
            ArrayList<Double> point = new ArrayList<>(pointCount);
            for (int i = 0; i != pointCount; i++) {
                point.add(Double.valueOf(parcel.readDouble()));
            }
            // The nested creators are called in the order they were written (risk type, time,
            // geography). A null string read earlier fails the constructor's null checks.
            return new Alerts(id, slug, title, detail, point, RiskType.CREATOR.createFromParcel(parcel), ReportTime.CREATOR.createFromParcel(parcel), Geography.CREATOR.createFromParcel(parcel));
        }

        public final Alerts[] newArray(int i) {
            return new Alerts[i];
        }
    }
}
