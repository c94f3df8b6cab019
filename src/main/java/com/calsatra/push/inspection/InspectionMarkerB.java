/*
 * Empty serializable class, the same shape as InspectionMarkerA.
 */
package com.calsatra.push.inspection;

@kotlinx.serialization.Serializable
public final class InspectionMarkerB {}
