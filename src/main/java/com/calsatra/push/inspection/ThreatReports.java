/*
 * Pairs a geography with a ThreatReportContent. It is serialized only through kotlinx with
 * ThreatReportsSerializer and is not Parcelable. The constructor rejects null for both fields, and
 * equals and hashCode use both.
 */
package com.calsatra.push.inspection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlin.jvm.internal.Intrinsics;

@Serializable(with = ThreatReportsSerializer.class)
public final class ThreatReports {
    public static final Companion Companion = new Companion(null);
    private ThreatReportContent content;
    private Geography geography;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<ThreatReports> serializer() {
            return ThreatReportsSerializer.INSTANCE;
        }
    }

    /**
     * Geography is checked first, so when both arguments are null, the reported name is
     * "geography".
     */
    public ThreatReports(Geography geography, ThreatReportContent content) {
        Intrinsics.checkNotNullParameter(geography, "geography");
        Intrinsics.checkNotNullParameter(content, "content");
        this.geography = geography;
        this.content = content;
    }

    public final Geography getGeography() {
        return this.geography;
    }

    public final ThreatReportContent getContent() {
        return this.content;
    }

    public boolean equals(Object o2) {
        if (this == o2) {
            return true;
        }
        if (!(o2 instanceof ThreatReports)) {
            return false;
        }
        ThreatReports threatReports = (ThreatReports) o2;
        return Intrinsics.areEqual(this.geography, threatReports.geography) && Intrinsics.areEqual(this.content, threatReports.content);
    }

    public int hashCode() {
        // Geography's hash times 31, plus the content's hash.
        return (this.geography.hashCode() * 31) + this.content.hashCode();
    }

    public String toString() {
        return "ThreatReports(geography=" + this.geography + ", content=" + this.content + ")";
    }
}
