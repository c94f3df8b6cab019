package com.calsatra.push.inspection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a geography with its content. Equality and hashing use both fields.
 */
@i.a.g_2
public final class ThreatReports {
    public static final Companion Companion = new Companion(null);
    private ThreatReportContent content;
    private ThreatReportGeography geography;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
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
        // areEqual tolerates nulls here.
        return Intrinsics.areEqual(this.geography, threatReports.geography) && Intrinsics.areEqual(this.content, threatReports.content);
    }

    public int hashCode() {
        // Both fields are dereferenced, so hashing assumes neither is null.
        return (this.geography.hashCode() * 31) + this.content.hashCode();
    }

    public String toString() {
        return "ThreatReports(geography=" + this.geography + ", content=" + this.content + ")";
    }
}
