package com.calsatra.push.inspection;

/**
 * An empty class with no fields or methods, carrying only the annotation above.
 */
@i.a.g_2
public final class InspectionMarkerA {}
