/*
 * Wraps a raw shake-interval string and maps it to a ShakeLevel. "med" maps to Medium, "high" to
 * High, and any other string, including "low", to Low. levelIndex gives that level as 0, 1 or 2.
 * toString gives the localized level name from the application context. Equality and hashing use
 * the raw string, not the level, so "low" and "xyz" are unequal even though both read as Low. A
 * null string makes switching, hashing and toString throw NullPointerException.
 */
package com.calsatra.push;

import android.content.Context;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class ShakeInterval {

    private final String value;

    public ShakeInterval(String shakeInterval) {
        this.value = shakeInterval;
    }

    /**
     * Matching is exact and case-sensitive, so "Med" falls through to Low.
     */
    private final ShakeLevel parseLevel() {
        ShakeLevel shakeLevel;
        switch (value) {
            case "med":
                shakeLevel = ShakeLevel.Medium;
                break;
            case "high":
                shakeLevel = ShakeLevel.High;
                break;
            case "low":
            default:
                shakeLevel = ShakeLevel.Low;
        }
        return shakeLevel;
    }

    /**
     * For example, "med" gives 1, "high" gives 2, and "" or "LOW" gives 0.
     */
    public final int levelIndex() {
        int index;
        ShakeLevel sl = parseLevel();
        switch (sl) {
            case Low:
                index = 0;
                break;
            case Medium:
                index = 1;
                break;
            case High:
                index = 2;
                break;
            default:
                // Every ShakeLevel is handled above, so this branch only runs if a new level is
                // added without a case here.
                throw new NoWhenBranchMatchedException();
        }
        return index;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ShakeInterval))
            return false;

        ShakeInterval other_ = (ShakeInterval) other;
        // Intrinsics.areEqual compares the strings null-safely with equals.
        if (!Intrinsics.areEqual(value, other_.value))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use the raw string. It throws if that string is
        // null.
        return value.hashCode();
    }

    @Override
    public String toString() {
        String string;
        // Reads the string resources through the global Smart24 context, so the label follows the
        // app's current locale.
        Context context = Smart24.getAppContext();
        ShakeLevel sl = parseLevel();
        switch (sl) {
            case Low:
                string = context.getString(R.string.low);
                break;
            case Medium:
                string = context.getString(R.string.med);
                break;
            case High:
                string = context.getString(R.string.high);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return string;
    }
}
