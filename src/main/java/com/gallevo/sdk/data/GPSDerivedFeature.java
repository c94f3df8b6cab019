package com.gallevo.sdk.data;

/**
 * A feature derived from a trip's location fixes.
 */
public class GPSDerivedFeature extends DataPoint {
}
