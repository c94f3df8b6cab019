/*
 * A name and phone number pair that can be passed as a Parcelable, through Java serialization, or
 * through kotlinx.serialization via IncidentContactSerializer. Both fields are required and
 * immutable, and equality and hashing use both.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlin.jvm.internal.Intrinsics;

@kotlinx.serialization.Serializable(with = IncidentContactSerializer.class)
public final class IncidentContact implements Parcelable, Serializable {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion(){}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the serializer named in the class annotation, reached from Kotlin as
         * IncidentContact.serializer().
         */
        public final KSerializer<IncidentContact> serializer() {
            return IncidentContactSerializer.INSTANCE;
        }
    }
    private final String name;
    private final String phoneNumber;
    public static final Creator<IncidentContact> CREATOR = new Creator<IncidentContact>(){
        @Override
        public IncidentContact createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new IncidentContact(
                    parcel.readString(),
                    parcel.readString()
            );
        }

        @Override
        public IncidentContact[] newArray(int i) {
            return new IncidentContact[i];
        }
    };

    public IncidentContact(String name, String phoneNumber) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(phoneNumber, "phoneNumber");
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IncidentContact)) return false;

        IncidentContact other = (IncidentContact) o;
        if (!Intrinsics.areEqual(this.name, other.name)) return false;
        if (!Intrinsics.areEqual(this.phoneNumber, other.phoneNumber)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: for name "A" and phoneNumber "B", 65 * 31 + 66 = 2081.
        return this.name.hashCode() * 31 + this.phoneNumber.hashCode();
    }

    @Override
    public String toString() {
        return "IncidentContact(name=" + this.name + ", phoneNumber=" + this.phoneNumber + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");

        out.writeString(this.name);
        out.writeString(this.phoneNumber);
    }
}
