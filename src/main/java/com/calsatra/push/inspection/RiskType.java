/*
 * Immutable slug and title pair. It can be passed between Android components as a Parcelable, and
 * it can be serialized with kotlinx.serialization through RiskTypeSerializer. Both the annotation
 * and Companion.serializer() point to RiskTypeSerializer.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;

@Serializable(with = RiskTypeSerializer.class)
public final class RiskType implements Parcelable {
    public static final RiskType.Companion Companion = new RiskType.Companion();
    private final String slug;
    private final String title;
    /**
     * Reads slug first and then title, the same order writeToParcel writes them. Changing one
     * order without the other silently swaps the two fields.
     */
    public static final Creator<RiskType> CREATOR = new Creator<RiskType>() {
        public RiskType createFromParcel(Parcel in) {
            return new RiskType(in.readString(), in.readString());
        }

        public RiskType[] newArray(int size) {
            return new RiskType[size];
        }
    };

    public RiskType(String slug, String title) {
        this.slug = slug;
        this.title = title;
    }

    public final String getSlug() {
        return this.slug;
    }

    public final String getTitle() {
        return this.title;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RiskType)) {
            return false;
        } else {
            RiskType that = (RiskType)other;
            if (!Intrinsics.areEqual(this.slug, that.slug)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.title, that.title);
            }
        }
    }

    public String toString() {
        return "RiskType(slug=" + this.slug + ", title=" + this.title + ')';
    }

    /**
     * Requires both slug and title to be non-null; a null in either throws NullPointerException
     * here.
     */
    public int hashCode() {
        return this.slug.hashCode() * 31 + this.title.hashCode();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.slug);
        out.writeString(this.title);
    }

    /**
     * The private constructor leaves the static Companion field as the only instance. Its
     * serializer() returns the shared RiskTypeSerializer.INSTANCE.
     */
    public static final class Companion {
        private Companion() {
            super();
        }

        public final KSerializer<RiskType> serializer() {
            return RiskTypeSerializer.INSTANCE;
        }
    }
}
