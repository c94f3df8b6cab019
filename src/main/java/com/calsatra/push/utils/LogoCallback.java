package com.calsatra.push.utils;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function2;

/**
 * Forwards a downloaded logo result for the given key to `AppUtils2.onLogoDownloaded`.
 */
public final class LogoCallback implements Function2 {
    public final String key;

    public LogoCallback(String key) {
        this.key = key;
    }

    /**
     * Assumes p1 is a Boolean and p2 a Bitmap. Returns null instead of Unit.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        AppUtils2.onLogoDownloaded(key, (Boolean) p1, (Bitmap) p2);
        return null;
    }
}
