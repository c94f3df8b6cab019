/*
 * Four safety states, with UNKNOWN listed first so its ordinal is zero.
 */
package com.calsatra.push;

public enum SafetyStatus {
    UNKNOWN, SAFE, UNSAFE, UNSURE
}
