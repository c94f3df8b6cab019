/*
 * Lists the emergency actions; declaration order fixes each ordinal, from DisableEmergency at 0 to
 * EnableEmergency at 6.
 */
package com.calsatra.push.fragment;

public enum EmergencyAction {
    DisableEmergency,
    Dummy1,
    CheckIn,
    Dummy3,
    Dummy4,
    Dummy5,
    EnableEmergency
}
