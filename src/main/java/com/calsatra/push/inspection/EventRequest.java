/*
 * Describes one analytics event: a required event name, plus an optional item-type payload and
 * map-option config. send() hands the whole request to MixPanelManager.INSTANCE.trackEvent.
 */
package com.calsatra.push.inspection;

import com.calsatra.push.utils.MixPanelManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EventRequest {
    private final AnalyticsEvent eventName;
    private final MapOption config;
    private final ItemType payload;

    public EventRequest(AnalyticsEvent analyticsEvent, ItemType itemType, MapOption mapOption) {
        Intrinsics.checkNotNullParameter(analyticsEvent, "eventName");
        this.eventName = analyticsEvent;
        this.payload = itemType;
        this.config = mapOption;
    }

    public EventRequest(AnalyticsEvent analyticsEvent) {
        this(analyticsEvent, null, null);
    }

    /**
     * Bit 2 of mask drops the item type and bit 4 drops the map option. For example, mask 6 leaves
     * both null.
     */
    public EventRequest(AnalyticsEvent analyticsEvent, ItemType itemType, MapOption mapOption, int mask, DefaultConstructorMarker marker) {
        this(analyticsEvent, (mask & 2) != 0 ? null : itemType, (mask & 4) != 0 ? null : mapOption);
    }

    public final AnalyticsEvent getEventName() {
        return this.eventName;
    }

    public final ItemType getPayload() {
        return this.payload;
    }

    public final MapOption getConfig() {
        return this.config;
    }

    public final void send() {
        MixPanelManager.INSTANCE.trackEvent(this);
    }
}
