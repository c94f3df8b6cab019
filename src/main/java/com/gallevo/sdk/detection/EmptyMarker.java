package com.gallevo.sdk.detection;

/**
 * Declares no members, so it holds no state and has no behavior.
 */
class EmptyMarker {}
