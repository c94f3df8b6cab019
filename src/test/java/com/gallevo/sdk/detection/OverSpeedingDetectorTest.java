/*
 * Drives a sequence of timed GPS fixes into a new store and runs OverSpeedingDetector once over
 * it. The detector must turn the one long fast stretch into a single OverSpeeding event and skip
 * the short one. The fixes carry only time and position, so any speed the detector uses comes from
 * their spacing. A map records each fix's latitude so the event's endpoints can be matched to
 * fixes.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own speeding detector: a stretch above 75 mph longer than 15 s becomes one
 * event, whose start and end each take the time and the place of one and the same fix.
 */
@RunWith(RobolectricTestRunner.class)
public class OverSpeedingDetectorTest {
    private DataStore dataStore;
    /**
     * Latitude of each inserted fix by timestamp, used to check that the event's endpoints are
     * real fixes.
     */
    private final Map<Long, Double> latitudes = new HashMap<>();
    private long timestamp = 1_000_000L;
    private double latitude = 37.0;

    @Before
    public void setUp() {
        DataStore.resetInstance();
        dataStore = DataStore.create(RuntimeEnvironment.getApplication(), "abcdefghijkl");
    }

    @After
    public void tearDown() {
        dataStore.close();
        DataStore.resetInstance();
    }

    /**
     * Each step adds 1000 ms and moves north by speed / 111000 degrees. 45 m/s is about 100.7 mph
     * and 20 m/s about 44.7 mph, on either side of the 75 mph limit.
     */
    private void drive(int seconds, double speed) {
        for (int i = 0; i < seconds; i++) {
            timestamp += 1000;
            latitude += speed / 111000.0;
            latitudes.put(timestamp, latitude);
            dataStore.insertDataPoint(new GPS.Builder().setTimestamp(timestamp).setLatitude(latitude)
                    .setLongitude(-122.0).setHorizontalAccuracy(5).build(), false);
        }
    }

    @Test
    public void aLongStretchAboveTheLimitIsOneEventBetweenTwoFixes() {
        long start = timestamp;
        drive(20, 20.0);
        drive(10, 45.0);   // too short to count
        drive(20, 20.0);
        // The 40 fast steps span 40 s, well above the 15 s minimum.
        drive(40, 45.0);
        drive(20, 20.0);

        // The detector starts at the first fix's time and is ticked once at the last.
        new OverSpeedingDetector(dataStore, start, true).onTick(timestamp);

        List<Event> events = dataStore.getEvents(0, Long.MAX_VALUE, -1, false);
        assertEquals(1, events.size());
        Event event = events.get(0);
        assertEquals(EventType.OverSpeeding, event.eventType);
        long duration = event.timestampEnd - event.timestamp;
        // The window allows an event from just over 35 s up to 41 s around the 40 s fast stretch.
        assertTrue("duration " + duration, duration > 35_000 && duration <= 41_000);
        // An exact match within 1e-9 shows each endpoint took its latitude from the fix with that
        // same timestamp.
        assertEquals(latitudes.get(event.timestamp), event.latitudeStart, 1e-9);
        assertEquals(latitudes.get(event.timestampEnd), event.latitudeEnd, 1e-9);
    }
}
