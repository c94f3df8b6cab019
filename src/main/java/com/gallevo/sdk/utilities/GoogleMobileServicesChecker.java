/*
 * Answers Play Services availability questions from one GoogleApiAvailability status code, which
 * is fetched on first use and cached in the instance. The three checks map that code onto
 * ConnectionResult values: 0 means available, 1 or 9 mean missing, and 2 means an update is
 * required.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleMobileServicesChecker implements com.gallevo.sdk.manager.transition.MobileServicesChecker {
    /**
     * Null until the first query, then reused for every context passed in, so a later context
     * never triggers a new lookup.
     */
    private Integer cachedAvailability;

    private final Integer getAvailability(Context context) {
        if (cachedAvailability == null) {
            cachedAvailability = Integer.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
        }
        return cachedAvailability;
    }

    @Override
    public boolean areMobileServicesAvailable(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Integer availability = getAvailability(context);
        return availability != null && availability.intValue() == 0;
    }

    @Override
    public boolean areMobilesServicesMissing(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Integer availability = getAvailability(context);
        // Codes 1 and 9 both count as missing; any other code, including 2, returns false here.
        if (availability != null && 1 == availability.intValue()) {
            return true;
        }
        Integer availability2 = getAvailability(context);
        if (availability2 == null || 9 != availability2.intValue()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isMobileServicesUpdateRequired(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Integer availability = getAvailability(context);
        return availability != null && 2 == availability.intValue();
    }
}
