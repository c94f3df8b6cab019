/*
 * Exercises the SDK's DataStore directly: range and limit queries with either sort order,
 * oldest-first deletion, trip and event saves and upserts, the recording switch, and the client
 * snapshot of watermarks. Each test works on a store created in setUp. The teardown closes that
 * store and resets the singleton, so no rows or instance carry over to the next test. The gps
 * helper sets the estimated speed to timestamp / 1000, so a fix's speed tells which fix came back.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gallevo.sdk.SdkHost;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private Context context;
    private DataStore dataStore;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A new store is created for every test.
        dataStore = DataStore.create(context, "abcdefghijkl");
    }

    @After
    public void tearDown() {
        // The store is closed before the singleton is reset, so the next create starts from
        // nothing.
        dataStore.close();
        DataStore.resetInstance();
    }

    /**
     * The estimated speed is timestamp / 1000, so the fix at 5000 ms has speed 5.0.
     */
    private static GPS gps(long timestamp, int accuracy) {
        return new GPS.Builder().setTimestamp(timestamp).setLatitude(37.0).setLongitude(-122.0)
                .setHorizontalAccuracy(accuracy).setEstimatedSpeed(timestamp / 1000.0).build();
    }

    @Test
    public void pointsComeBackByTimestampWithinTheRangeUpToTheLimit() {
        // Inserted out of order, so the ascending result below shows the store sorts by timestamp
        // rather than by insertion.
        for (long timestamp : new long[]{3000, 1000, 5000, 2000, 4000}) {
            // Only the fix at 4000 gets an 80 m accuracy. All the others get 5 m.
            dataStore.insertDataPoint(gps(timestamp, timestamp == 4000 ? 80 : 5), false);
        }

        List<Long> ascending = new ArrayList<>();
        // The range 2000–5000 with a limit of 3 gives 2000, 3000 and 4000. The lower bound is
        // included, and the limit cuts off 5000.
        for (GPS point : dataStore.getDataPoints(GPS.class, 2000, 5000, 3)) {
            ascending.add(point.timestamp);
        }
        assertEquals(List.of(2000L, 3000L, 4000L), ascending);
        // Descending order with a limit of 1 returns the newest fix. Its speed of 5.0 shows the
        // whole row came back.
        GPS newest = dataStore.getDataPoints(GPS.class, 0, 10000, 1, DataStore.SortOrder.DESC).get(0);
        assertEquals(5000L, newest.timestamp);
        assertEquals(5.0, newest.estimatedSpeed, 0.0);
        // The 80 m fix is left out by the accuracy bound.
        assertEquals(4, dataStore.queryGps(0, 10000, -1, 65).size());
        // With no fix at exactly 2500, the lookup gives null rather than a neighbour.
        assertNull(dataStore.findByTimestamp(GPS.class, 2500));
    }

    @Test
    public void deletionTakesTheOldestPointsOfTheRangeFirst() {
        for (long timestamp = 1000; timestamp <= 5000; timestamp += 1000) {
            dataStore.insertDataPoint(gps(timestamp, 5), false);
        }

        // Of the four fixes in 2000–5000, the limit of 2 removes the two oldest, 2000 and 3000.
        // The fix at 1000 lies outside the range.
        dataStore.deleteDataPoints(GPS.class, 2000, 5000, 2);

        List<Long> left = new ArrayList<>();
        for (GPS point : dataStore.getDataPoints(GPS.class, 0, 10000, -1)) {
            left.add(point.timestamp);
        }
        assertEquals(List.of(1000L, 4000L, 5000L), left);
    }

    @Test
    public void aTripIsSavedOncePerStartAndUpdatedInPlace() {
        Trip trip = new Trip();
        trip.timestamp = 1000;
        trip.timestampEnd = 2000;
        trip.state = Trip.TripStatus.ENDED;
        // Both saves share the start timestamp 1000. The second one leaves one row carrying its
        // state and validity, with the end timestamp unchanged.
        dataStore.updateTrip(trip);
        trip.state = Trip.TripStatus.ANALYZED;
        trip.isValid = true;
        dataStore.updateTrip(trip);

        List<Trip> trips = dataStore.getDataPoints(Trip.class, 0, 10000, -1);
        assertEquals(1, trips.size());
        assertEquals(Trip.TripStatus.ANALYZED, trips.get(0).state);
        assertTrue(trips.get(0).isValid);
        assertEquals(2000L, trips.get(0).timestampEnd);
    }

    @Test
    public void eventsAreFilteredByTypeAndProductionAndReplacedByUpsert() {
        // The fourth builder argument is true for the HardBrake and false for the PhoneUse event.
        dataStore.saveEvent(new Event.Builder(EventType.HardBrake, "a", 1000, true).build());
        dataStore.saveEvent(new Event.Builder(EventType.PhoneUse, "b", 2000, false).build());
        // The upsert has the same type and timestamp as event "a" and replaces it, so the count
        // stays at 2.
        dataStore.upsertEvent(new Event.Builder(EventType.HardBrake, "c", 1000, true).build());

        // false returns every event, while true returns only the one built with true, now "c".
        assertEquals(2, dataStore.getEvents(0, 10000, -1, false).size());
        List<Event> prod = dataStore.getEvents(0, 10000, -1, true);
        assertEquals(1, prod.size());
        assertEquals("c", prod.get(0).eventDetectorId);
        assertEquals(1, dataStore.getEventsOfType(0, 10000, EventType.PhoneUse, -1).size());
    }

    @Test
    public void withRecordingOffPointsAreHandedOnButNotStored() {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        // Listens for the broadcast the store sends for GPS points.
        LocalBroadcaster.getInstance(context).registerReceiver(receiver, new IntentFilter("com.gallevo.sdk.GPS"));

        // The point inserted with recording off and the flag true is broadcast but not stored. The
        // point inserted with recording on and the flag false is stored but not broadcast.
        dataStore.setRecordingEnabled(false);
        dataStore.insertDataPoint(gps(1000, 5), true);
        dataStore.setRecordingEnabled(true);
        dataStore.insertDataPoint(gps(2000, 5), false);
        // Both loopers idle before the receiver is removed, so a queued broadcast is delivered
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        SdkHost.idle();
        LocalBroadcaster.getInstance(context).unregisterReceiver(receiver);

        assertEquals(1, received.size());
        GPS handedOn = received.get(0).getParcelableExtra("DATA_POINT_EXTRA_KEY");
        assertEquals(1000L, handedOn.timestamp);
        List<GPS> stored = dataStore.getDataPoints(GPS.class, 0, 10000, -1);
        assertEquals(1, stored.size());
        assertEquals(2000L, stored.get(0).timestamp);
    }

    @Test
    public void snapshotCarriesWatermarksAndNewestSavedTimestamps() {
        dataStore.insertDataPoint(gps(1000, 5), false);
        dataStore.insertDataPoint(gps(3000, 5), false);
        // The GPS watermark is set between the two saved fixes.
        dataStore.setUploadWatermark(SdkDataType.GPS, 1000);

        ClientSnapshot snapshot = dataStore.getClientSnapshot();

        assertEquals(1000L, snapshot.getUploadWatermark(SdkDataType.GPS));
        assertEquals(3000L, snapshot.getMaxSavedTimestamp(SdkDataType.GPS));
        // A type whose watermark was never set reads 0.
        assertEquals(0L, snapshot.getUploadWatermark(SdkDataType.Trip));
        // Setting the watermark leaves the fix at 3000 in the store.
        assertFalse(dataStore.getDataPoints(GPS.class, 1001, 10000, -1).isEmpty());
    }
}
