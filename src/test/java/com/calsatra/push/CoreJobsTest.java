/*
 * Robolectric tests of core rules with a local backend and tracking set at a fixed position. One
 * decrypts an offline check-in SMS and checks its plain text, one stores fetched messages and
 * counts them, and one shakes a simulated accelerometer and expects an emergency both in the app
 * and at the backend.
 */
package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.location.Location;
import android.util.Base64;

import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer;
import backend.BackendState;

/**
 * The core's rules under the home screen's jobs (HomeJobsTest runs the jobs themselves): the
 * encrypted SMS of an offline check-in, messages fetched without a time, and the
 * emergency started by shaking the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private BackendServer backend;
    private BackendState.Tracker tracker;

    @Before
    public void setUp() throws Exception {
        backend = CoreTestSupport.startBackend();
        tracker = CoreTestSupport.tracker(backend);
        Location here = new Location("fused");
        here.setLatitude(-33.8688);
        here.setLongitude(151.2093);
        here.setTime(System.currentTimeMillis());
        CoreTestSupport.setTracking(here);
        // Cleared so no screen from an earlier test is in front.
        Smart24.currentActivity = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void anOfflineCheckInMessageTravelsAsAnEncryptedSms() throws Exception {
        String sms = AppUtils.helper.buildEncryptedLocationCannedSms(LocationHandler.lastLocation, "-1", "On my way", 1700000000L);

        // Reverses the SMS encoding: Base64 without line breaks, then AES in ECB mode with PKCS5
        // padding under the key from the app's string resource.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = Smart24.getAppContext().getString(R.string.sms_encryption_key).getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        String text = new String(cipher.doFinal(Base64.decode(sms, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        // Comma-separated fields including the app version, the fix's latitude and longitude and
        // the given time, then the message after a bar.
        assertEquals("1," + AppUtils2.getAppVersionName() + ",3,-33.8688,151.2093,1700000000,|On my way", text);
    }

    @Test
    public void fetchedMessagesAreKeptEvenWithoutATime() throws Exception {
        // The second message has no timestamp, yet both must be stored.
        Smart24.getDatabase().saveFetchedMessages(new org.json.JSONArray()
                .put(new JSONObject().put("timestamp", "1700000000").put("message_id", 5).put("canned_id", "null").put("message", "Report in"))
                .put(new JSONObject().put("message_id", 6).put("canned_id", "null").put("message", "No time")));

        assertEquals(2, Smart24.getDatabase().getMessageReports().size());
    }

    @Test
    public void shakingThePhoneStartsTheEmergency() throws Exception {
        // the program starts on a phone with an accelerometer and shake on in its (default) settings
        Sensor accelerometer = CoreTestSupport.addAccelerometer();
        // onCreate runs again after the accelerometer is added, so start-up finds it.
        Smart24.getInstance().onCreate();
        CoreTestSupport.shake(accelerometer);

        assertTrue(Smart24.isEmergencyActive());
        CoreTestSupport.waitFor(() -> !tracker.reports.isEmpty());
        // The emergency must show both as the report's flag and as the tracker's state on the
        // backend.
        assertEquals(true, tracker.reports.get(0).getBoolean("emergency"));
        assertTrue(tracker.emergency);
    }
}
