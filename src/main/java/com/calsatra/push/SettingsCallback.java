/*
 * Singleton three-argument Kotlin function that casts its arguments to a JSONObject and two
 * Booleans, forwards them to Smart24.handleSettingsResult and returns null.
 */
package com.calsatra.push;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public final class SettingsCallback implements Function3 {
    public static final SettingsCallback INSTANCE = new SettingsCallback();

    private SettingsCallback() {
    }

    @Override
    public final Object invoke(Object settings, Object sent, Object refreshNeeded) {
        Smart24.handleSettingsResult((JSONObject) settings, (Boolean) sent, (Boolean) refreshNeeded);
        return null;
    }
}
