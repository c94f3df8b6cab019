/*
 * Holds one report time in three required text forms: a human-readable one, a datetime string and
 * an ISO 8601 string. Parcels carry them in the order human, datetime, iso8601, which is also the
 * constructor's parameter order, so createFromParcel passes the reads straight through. equals and
 * hashCode use all three strings, and kotlinx.serialization goes through ReportTimeSerializer via
 * the Companion.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlin.jvm.internal.Intrinsics;

@Serializable(with = ReportTimeSerializer.class)
public final class ReportTime implements Parcelable {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion(){
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<ReportTime> serializer() {
            return ReportTimeSerializer.INSTANCE;
        }
    }

    /**
     * The fields are declared datetime, iso8601, human, but the constructor and parcel take human
     * first; declaration order affects neither.
     */
    private final String datetime, iso8601, human;
    public static final Creator<ReportTime> CREATOR = new Creator<ReportTime>() {
        @Override
        public ReportTime createFromParcel(Parcel parcel) {
            // Any null string read below trips the constructor's null checks instead of yielding a
            // partial ReportTime.
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ReportTime(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            );
        }

        @Override
        public ReportTime[] newArray(int i) {
            return new ReportTime[i];
        }
    };

    public ReportTime(String human, String datetime, String iso8601) {
        Intrinsics.checkNotNullParameter(human, "human");
        Intrinsics.checkNotNullParameter(datetime, "datetime");
        Intrinsics.checkNotNullParameter(iso8601, "iso8601");
        this.human = human;
        this.datetime = datetime;
        this.iso8601 = iso8601;
    }

    public final String getHuman() {
        return this.human;
    }

    public final String getDatetime() {
        return this.datetime;
    }

    public final String getIso8601() {
        return this.iso8601;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReportTime)) return false;

        ReportTime other = (ReportTime) o;
        if (!Intrinsics.areEqual(this.human, other.human)) return false;
        if (!Intrinsics.areEqual(this.datetime, other.datetime)) return false;
        if (!Intrinsics.areEqual(this.iso8601, other.iso8601)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: for "a", "b", "c" (hashes 97, 98, 99), (97 * 31 + 98) * 31 + 99 = 96354.
        return (human.hashCode() * 31 + datetime.hashCode()) * 31 + iso8601.hashCode();
    }

    @Override
    public String toString() {
        return "When(human=" + human + ", datetime=" + datetime + ", iso8601=" + iso8601 + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.human);
        out.writeString(this.datetime);
        out.writeString(this.iso8601);
    }
}
