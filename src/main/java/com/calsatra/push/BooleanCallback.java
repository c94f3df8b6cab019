/*
 * Single-method listener that receives one boolean result.
 */
package com.calsatra.push;

public interface BooleanCallback {
    void onResult(boolean value);
}
