/*
 * Base class for detectors fed by a shared stream of ticks, GPS fixes and motion samples. It also
 * offers hooks for high-frequency GPS and screen taps that do nothing unless overridden.
 * Subclasses record what they find through storeEvent, which writes to the shared DataStore and
 * flags it dirty.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

public abstract class EventListener {
    protected boolean enabled;
    protected DataStore dataStore;
    /**
     * Final, so it is set once at construction and subclasses cannot change it.
     */
    public final long timestamp;
    protected String name;

    public abstract void onTick(long processingTimeNanos);

    public abstract void onGps(GPS gps);

    public void onHighFreqGps(HighFreqGps hfGps) {
    }

    public abstract void onMotion(Motion motion);

    public void onPhoneScreenTap(PhoneScreenTap phoneScreenTap) {}

    protected EventListener(
            DataStore dataStore,
            long timestamp,
            boolean enabled) {
        this(dataStore, timestamp, enabled, "");
    }

    protected EventListener(
            DataStore dataStore,
            long timestamp,
            boolean enabled,
            String name) {
        this.dataStore = dataStore;
        this.timestamp = timestamp;
        this.enabled = enabled;
        this.name = name;
    }

    protected void storeEvent(Event event) {
        dataStore.saveEvent(event);
        dataStore.markDirty(true);
    }
}
