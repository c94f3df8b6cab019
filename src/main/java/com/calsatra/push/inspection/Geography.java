/*
 * Wraps a single place title as a value. equals and hashCode compare only the title, a parcel
 * carries just that one string, and kotlinx.serialization is pointed at GeographySerializer
 * through the class annotation and the Companion's serializer().
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlin.jvm.internal.Intrinsics;

@Serializable(with = GeographySerializer.class)
public final class Geography implements Parcelable {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion(){
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the shared serializer instance named in the annotation, the entry point Kotlin
         * code reaches as Geography.serializer().
         */
        public final KSerializer<Geography> serializer() {
            return GeographySerializer.INSTANCE;
        }

    }

    private final String title;
    public static final Creator<Geography> CREATOR = new Creator<Geography>() {
        @Override
        public Geography createFromParcel(Parcel parcel) {
            // A null string in the parcel makes the constructor's null check throw, rather than
            // yielding a Geography without a title.
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Geography(
                    parcel.readString()
            );
        }

        @Override
        public Geography[] newArray(int i) {
            return new Geography[i];
        }
    };

    public Geography(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Geography)) return false;

        Geography other = (Geography) o;
        if (!Intrinsics.areEqual(this.title, other.title)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also uses only title.
        return this.title.hashCode();
    }

    @Override
    public String toString() {
        return "Geography(title=" + this.title + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.title);
    }
}
