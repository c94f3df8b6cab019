package com.gallevo.sdk.detection;

/**
 * Base of the SDK's preference stores. GallevoPreferences keeps its store, keys and caches itself;
 * callers reach its members through GallevoPreferences.
 */
public abstract class PreferencesBase {
}
