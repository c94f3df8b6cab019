/*
 * Five poll interval choices, ordered from fifteen seconds to three minutes.
 */
package com.calsatra.push;

public enum PollInterval {
    FifteenSec,
    ThirtySec,
    OneMin,
    TwoMin,
    ThreeMin,
}
