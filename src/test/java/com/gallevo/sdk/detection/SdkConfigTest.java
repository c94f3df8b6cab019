/*
 * Round-trips a nested server config through Thrift's binary protocol and
 * SdkHelper.parseSdkConfig. It checks that every set field comes back equal, and that unset
 * retention fields take their defaults and unset structs stay null. It also checks that getRules
 * returns the trip-start mode list, or the Default rule when that list is absent, and that
 * unreadable bytes give null.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * The server config as the SDK reads it from its binary Thrift form (SdkHelper.parseSdkConfig).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {

    /**
     * Writes the config with its generated adapter into an in-memory transport and returns the
     * bytes written.
     */
    private static byte[] encode(SdkConfig config) throws IOException {
        BufferTransport transport = new BufferTransport();
        SdkConfig.ADAPTER.write(new BinaryProtocol(transport), config);
        return transport.b.readByteArray();
    }

    @Test
    public void nestedConfigsSurviveTheBinaryFormAndAbsentFieldsTakeTheirDefaults() throws IOException {
        // Sets the schema version, the trip-start modes and detector, the speeding duration, and
        // an empty datastore config. misc is left unset.
        SdkConfig config = new SdkConfig.Builder()
                .setSchemaVersion(3)
                .setTripDetection(new TripDetectionSdkConfig.Builder()
                        .setTripStartModeAndroidV2(Arrays.asList(FallbackMode.Geofence, FallbackMode.FallbackNoPowerLocation))
                        .setTripStartDetectorsAndroid(Collections.singletonList(
                                new TripStartDetectorConfig.Builder().setName("google_activity_v1").build()))
                        .build())
                .setEventDetection(new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder()
                        .setSpeedingConfig(new SpeedingConfig.Builder().setDuration(15.0).build())
                        .build())
                .setDatastoreConfig(new DatastoreConfig.Builder().build())
                .build();

        SdkConfig parsed = SdkHelper.parseSdkConfig(encode(config));

        // Whole-object equality covers every field that was set.
        assertEquals(config, parsed);
        // getRules returns the mode list in the order it was set.
        assertEquals(Arrays.asList(FallbackMode.Geofence, FallbackMode.FallbackNoPowerLocation),
                SdkHelper.getRules(parsed));
        // The name given to the builder's setName is read back as providerName.
        assertEquals("google_activity_v1",
                parsed.tripDetection.tripStartDetectorsAndroid.get(0).providerName);
        assertEquals(15.0, parsed.eventDetection.speedingConfig.duration, 0.0);
        // Retention defaults of the data store cleanup: 3 days outside trips, 30 hours of trips.
        assertEquals(Short.valueOf((short) 3), parsed.datastoreConfig.maxDefaultNonTripRetentionDays);
        assertEquals(Short.valueOf((short) 30), parsed.datastoreConfig.maxDefaultTripDataRetentionHours);
        // A struct that was never set stays null after parsing.
        assertNull(parsed.misc);
        // Without the rule list the default rule applies.
        assertEquals(Collections.singletonList(FallbackMode.Default),
                SdkHelper.getRules(new SdkConfig.Builder().build()));
    }

    @Test
    public void unreadableBytesGiveNoConfig() {
        // parseSdkConfig gives null for these bytes rather than throwing.
        assertNull(SdkHelper.parseSdkConfig(new byte[]{12, 0, 2, 11}));
    }
}
