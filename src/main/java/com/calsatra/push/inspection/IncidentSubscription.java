/*
 * Identifies one incident subscription by slug, title, type and an optional isUserLocation flag,
 * all fixed at construction. equals compares all four fields, and hashCode combines them in the
 * same order. kotlinx.serialization uses IncidentSubscriptionSerializer, reachable through the
 * Companion's serializer().
 */
package com.calsatra.push.inspection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlin.jvm.internal.Intrinsics;

@Serializable(with = IncidentSubscriptionSerializer.class)
public final class IncidentSubscription {

    public static final class Companion {
        private Companion(){
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<IncidentSubscription> serializer() {
            return IncidentSubscriptionSerializer.INSTANCE;
        }

    }

    private final String slug;
    private final String title;
    private final String type;
    /**
     * Unlike the three strings, this may be null; a null adds 0 to hashCode and equals only
     * another null.
     */
    private final Boolean isUserLocation;

    public IncidentSubscription(String slug, String title, String type, Boolean isUserLocation) {
        Intrinsics.checkNotNullParameter(slug, "slug");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(type, "type");
        this.slug = slug;
        this.title = title;
        this.type = type;
        this.isUserLocation = isUserLocation;
    }

    /**
     * Declared after the constructor but, being static, it is set when the class is initialised,
     * before any caller can reach it.
     */
    public static final Companion Companion = new Companion(null);

    public final String getSlug() {
        return this.slug;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getType() {
        return this.type;
    }

    public final Boolean getUserLocation() {
        return this.isUserLocation;
    }

    @Override
    public boolean equals(Object other) {
        // The block falls through to return false unless all four fields match; a match breaks out
        // to return true.
        label41: {
            if (this == other) {
                return true;
            }

            if (other instanceof IncidentSubscription) {
                IncidentSubscription subscription = (IncidentSubscription) other;
                if (Intrinsics.areEqual(this.slug, subscription.slug) && Intrinsics.areEqual(this.title, subscription.title) && Intrinsics.areEqual(this.type, subscription.type) && Intrinsics.areEqual(this.isUserLocation, subscription.isUserLocation)) {
                    break label41;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example with a null isUserLocation: the result is ((slug * 31 + title) * 31 + type) * 31
        // + 0, using each string's hashCode.
        int result = (this.slug.hashCode() * 31 + this.title.hashCode()) * 31 + this.type.hashCode();
        Boolean userLocation = this.isUserLocation;
        int userLocationHash;
        if (userLocation == null) {
            userLocationHash = 0;
        } else {
            userLocationHash = userLocation.hashCode();
        }

        return result * 31 + userLocationHash;
    }

    @Override
    public String toString() {
        return "IncidentSubscription(slug=" + this.slug + ", title=" + this.title + ", type=" + this.type + ", isUserLocation=" + this.isUserLocation + ")";
    }
}
