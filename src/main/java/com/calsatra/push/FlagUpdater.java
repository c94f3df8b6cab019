/*
 * Adapts a Kotlin two-boolean callback so that each call forwards the flag fixed at construction,
 * plus both arguments, to PushActions.onSettingsSent.
 */
package com.calsatra.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FlagUpdater implements Function2<Boolean, Boolean, Unit> {
    public final boolean enabled;

    public FlagUpdater(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final Unit invoke(Boolean knobpressed, Boolean lidmoard) {
        PushActions.onSettingsSent(enabled, knobpressed, lidmoard);
        // Returns null as the Unit result.
        return null;
    }
}
