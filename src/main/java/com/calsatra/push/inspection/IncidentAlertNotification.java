/*
 * Describes incident alert settings for one country. The country and slug are fixed, while
 * notificationEnabled and isCurrentCountry can be changed through the two setters. The
 * eight-argument constructor applies defaults chosen by a bit mask, and the three-argument
 * constructor uses it to fill all optional fields. equals, hashCode and toString all cover the
 * same six fields.
 */
package com.calsatra.push.inspection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IncidentAlertNotification {
    private final String country;
    private final String slug;
    private boolean notificationEnabled;
    private Boolean isDefault;
    private Boolean isCurrentCountry;
    private Integer unixtime;

    public IncidentAlertNotification(String country, String slug, boolean notificationEnabled, Boolean isDefault, Boolean isCurrentCountry, Integer unixtime) {
        Intrinsics.checkNotNullParameter(country, "country");
        Intrinsics.checkNotNullParameter(slug, "slug");
        this.country = country;
        this.slug = slug;
        this.notificationEnabled = notificationEnabled;
        this.isDefault = isDefault;
        this.isCurrentCountry = isCurrentCountry;
        this.unixtime = unixtime;
    }

    // Each bit set in defaultsMask replaces the matching argument with its default value.
    public IncidentAlertNotification(String country, String slug, boolean notificationEnabled, Boolean isDefault, Boolean isCurrentCountry, Integer unixtime, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 8 covers isDefault, 16 isCurrentCountry and 32 unixtime; no other bit is tested, so
        // country, slug and notificationEnabled are always taken as passed. For example, mask 16
        // keeps isDefault and unixtime but forces isCurrentCountry to FALSE.
        this(country, slug, notificationEnabled, (defaultsMask & 8) != 0 ? Boolean.FALSE : isDefault,(defaultsMask & 16) != 0 ? Boolean.FALSE : isCurrentCountry, (defaultsMask & 32) != 0 ? null : unixtime);
    }

    // A new subscription: not the default, not the current country, no time yet.
    public IncidentAlertNotification(String country, String slug, boolean notificationEnabled) {
        // 56 is 8 + 16 + 32, so isDefault and isCurrentCountry become Boolean.FALSE and unixtime
        // stays null.
        this(country, slug, notificationEnabled, null, null, null, 56, null);
    }

    public final String getCountry() {
        return this.country;
    }

    public final boolean isNotificationEnabled() {
        return this.notificationEnabled;
    }

    // Kotlin callers read and write it as the property notificationEnabled.
    public final boolean getNotificationEnabled() {
        return this.notificationEnabled;
    }

    public final String getSlug() {
        return this.slug;
    }

    public final Integer getUnixtime() {
        return this.unixtime;
    }

    public final Boolean getCurrentCountry() {
        return this.isCurrentCountry;
    }

    @Override
    public boolean equals(Object o) {
        IncidentAlertNotification other;
        // The labelled block returns false unless every field matches; a full match breaks out to
        // the final return true. areEqual lets two nulls count as equal.
        label41:
        {
            if (this == o) {
                return true;
            }

            if(o instanceof IncidentAlertNotification)
            {
                other = (IncidentAlertNotification) o;
                if (Intrinsics.areEqual(this.country, other.country) && Intrinsics.areEqual(this.slug, other.slug) && this.notificationEnabled == other.notificationEnabled && Intrinsics.areEqual(this.isDefault, other.isDefault) && Intrinsics.areEqual(this.isCurrentCountry, other.isCurrentCountry) && Intrinsics.areEqual(this.unixtime, other.unixtime)) {
                    break label41;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * This setter and setNotificationEnabled change fields used by equals and hashCode, so an
     * instance held in a hash-based set or map must not be changed in place.
     */
    public final void setCurrentCountry(Boolean isCurrentCountry) {
        this.isCurrentCountry = isCurrentCountry;
    }

    public final void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the 31 multiplier in the same order as equals;
        // notificationEnabled adds 1 or 0, and a null Boolean or unixtime adds 0.
        int result = (this.country.hashCode() * 31 + this.slug.hashCode()) * 31;
        int enabledHash = this.notificationEnabled ? 1 : 0;
        result = (result + enabledHash) * 31;

        Boolean defaultValue = this.isDefault;
        result = (result + (defaultValue == null ? 0 : defaultValue.hashCode())) * 31;

        Boolean currentCountry = this.isCurrentCountry;
        result = (result + (currentCountry == null ? 0 : currentCountry.hashCode())) * 31;

        Integer time = this.unixtime;
        return result + (time != null ? time.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "IncidentAlertNotification(country=" + this.country + ", slug=" + this.slug + ", notificationEnabled=" + this.notificationEnabled + ", isDefault=" + this.isDefault + ", isCurrentCountry=" + this.isCurrentCountry + ", unixtime=" + this.unixtime + ")";
    }
}
