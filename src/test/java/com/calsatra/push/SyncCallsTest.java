/*
 * These tests call the app's API companions and SyncManager directly against a locally started
 * backend that already holds a tracker for the device, then check the result and the backend's
 * state. The API callbacks are Kotlin lambdas that return Unit. Each test stores the callback's
 * arguments in an AtomicReference, and await blocks until one is set. Refusals are covered
 * alongside successes: a wrong registration token, too many tries, a token resend asked for too
 * soon, a deactivated device, a poll gone from the backend and a wrong SMS code.
 */
package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;

import androidx.collection.ArrayMap;

import com.calsatra.push.activity.RegistrationController;
import com.calsatra.push.api.AlertsApi;
import com.calsatra.push.api.CountryIncidentsApi;
import com.calsatra.push.api.InspectionApi;
import com.calsatra.push.api.RegistrationApi;
import com.calsatra.push.api.SmsAuthRequests;
import com.calsatra.push.api.ThreatReportsApi;
import com.calsatra.push.api.TokenResendRequests;
import com.calsatra.push.inspection.AnswerRule;
import com.calsatra.push.inspection.Alerts;
import com.calsatra.push.inspection.CheckValue;
import com.calsatra.push.inspection.Inspection;
import com.calsatra.push.inspection.InspectionForm;
import com.calsatra.push.inspection.InspectionSection;
import com.calsatra.push.inspection.PollGeofence;
import com.calsatra.push.inspection.ReportItem;
import com.calsatra.push.inspection.ResponseInfo;
import com.calsatra.push.inspection.Template;
import com.calsatra.push.inspection.ThreatReports;
import com.calsatra.push.inspection.Vehicle;
import com.calsatra.push.sync.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import backend.BackendState;
import kotlin.Unit;
import kotlinx.serialization.json.Json;

/** The sync layer's calls against the backend's stand-in, and the refusals the app acts on. */
@RunWith(RobolectricTestRunner.class)
public class SyncCallsTest {
    /**
     * Started in startBackend and stopped after each test.
     */
    private BackendServer backend;
    /**
     * The backend's record of this device; tests read the push id, messages, reports and SMS state
     * from it.
     */
    private BackendState.Tracker tracker;

    @Before
    public void startBackend() throws Exception {
        backend = CoreTestSupport.startBackend();
        tracker = CoreTestSupport.tracker(backend);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls until the callback has stored an answer. If the wait ends without one, the assertion
     * fails with a readable message rather than a null error later.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        CoreTestSupport.waitFor(() -> result.get() != null);
        assertNotNull("no answer came", result.get());
        return result.get();
    }

    /**
     * Returns the callback's arguments in order: data, error message, retry-after seconds and HTTP
     * status. Callers read them by those indexes.
     */
    private static Object[] register(String email, String token) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        RegistrationApi.Companion.register(email, token, null, (data, error, retryAfter, status) -> {
            result.set(new Object[]{data, error, retryAfter, status});
            return Unit.INSTANCE;
        });
        return await(result);
    }

    @Test
    public void registrationIsRefusedForAWrongTokenAndThenForTooManyTries() throws Exception {
        // A real token is issued first, so "wrong" is checked as a mismatch and not as a missing
        // token.
        backend.state.issueToken("kim@fleet.example");
        Object[] wrong = register("kim@fleet.example", "wrong");
        assertEquals(422, wrong[3]);
        assertEquals("The registration token is not valid", wrong[1]);

        // The loop starts at 1 because one failure has already been made. With a limit of 5, four
        // more wrong tries bring the failures to 5, and the sixth call is the one refused with
        // 429.
        for (int i = 1; i < BackendState.MAX_FAILED_REGISTRATIONS; i++) {
            register("kim@fleet.example", "wrong");
        }
        Object[] tooMany = register("kim@fleet.example", "wrong");
        assertEquals(429, tooMany[3]);
        // A 429 also carries a positive wait before the next try.
        assertTrue((Integer) tooMany[2] > 0);
    }

    @Test
    public void aTokenAskedForAgainTooSoonIsRefusedWithTheWait() throws Exception {
        // The first request succeeds and leaves a token in the backend's state for the address.
        Object[] first = resendToken("lee@fleet.example");
        assertEquals(Boolean.TRUE, first[0]);
        assertNotNull(backend.state.registrationTokens.get("lee@fleet.example"));

        // An immediate second request is refused with a positive wait rather than a new token.
        Object[] again = resendToken("lee@fleet.example");
        assertEquals(Boolean.FALSE, again[0]);
        assertTrue((Integer) again[2] > 0);
    }

    /**
     * Returns the callback's arguments in order: success, message and retry-after seconds.
     */
    private static Object[] resendToken(String email) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        TokenResendRequests.Companion.requestTokenResend(email, (success, message, retryAfter) -> {
            result.set(new Object[]{success, message, retryAfter});
            return Unit.INSTANCE;
        });
        return await(result);
    }

    @Test
    public void aNewPushTokenReachesTheBackendAndADeactivatedDeviceGoesBackToRegistration() throws Exception {
        SyncManager.INSTANCE.registerPushToken("push-1");
        // The token is saved in prefs only after the backend accepted it, so waiting on prefs
        // waits for the round trip.
        CoreTestSupport.waitFor(() -> "push-1".equals(AppPrefs.getInstance().getString("kS24PushToken", "")));
        assertEquals("push-1", tracker.pushId);

        // Once the tracker is deactivated, the next token upload is expected to send the app back
        // to registration with a deactive extra of 1.
        backend.state.deactivate(tracker.trackerId);
        SyncManager.INSTANCE.registerPushToken("push-2");
        AtomicReference<Intent> restart = new AtomicReference<>();
        // Started activities are drained one by one and only the one with the deactive flag is
        // kept, so any other launches in the queue are skipped.
        CoreTestSupport.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getIntExtra("deactive", 0) == 1) {
                restart.set(next);
            }
            return restart.get() != null;
        });
        assertEquals(RegistrationController.class.getName(), await(restart).getComponent().getClassName());
        // The refused token must not replace the stored one.
        assertNotEquals("push-2", AppPrefs.getInstance().getString("kS24PushToken", ""));
    }

    @Test
    public void aReportOnAPollTheTeamHasRemovedDropsThePoll() throws Exception {
        // A poll geofence is saved in the local database only. Being reported inside it is
        // expected to drop it locally, leave nothing pending to sync and record no report on the
        // backend.
        Smart24.getDatabase().saveGeoFence(new PollGeofence("77", "Depot", 51.5, -0.12, 500f, 3600, SafetyStatus.UNKNOWN));
        Location here = new Location("test");
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        // Reports the device inside poll 77 at its exact centre.
        PushActions.handleGeofence(10f, "77", true, here, ZoneStatus.INSIDE, SafetyStatus.UNKNOWN, false);

        CoreTestSupport.waitFor(() -> Smart24.getDatabase().getGeofence("77") == null);
        assertNull(Smart24.getDatabase().getGeofence("77"));
        assertEquals(0, Smart24.getDatabase().getPendingSyncPayload().length());
        assertTrue(tracker.reports.isEmpty());
    }

    @Test
    public void fetchedMessagesAreStoredAndAcknowledgedAsRead() throws Exception {
        // The backend queues a message for the tracker, and fetchStatus pulls it down.
        int id = backend.state.sendMessage(tracker.trackerId, "Call the office", null);
        SyncManager.INSTANCE.fetchStatus();

        // The stored ReportItem's hash holds the message state and its count holds the backend
        // message id, so the wait ends only once the acknowledgement has gone through.
        CoreTestSupport.waitFor(() -> Smart24.getDatabase().getMessageReports().size() == 1
                && "acknowledged".equals(Smart24.getDatabase().getMessageReports().get(0).getHash()));
        ReportItem stored = Smart24.getDatabase().getMessageReports().get(0);
        assertEquals(id, stored.getCount());
        assertEquals("acknowledged", stored.getHash());
        // The backend marks the message with status 2, and the app counts one unread message.
        assertEquals(2, tracker.messages.get(id).status);
        assertEquals(1, AppPrefs.getInstance().getInt("unread_count", 0));
    }

    @Test
    public void anInspectionGoesUpWithItsPhotoWhichLoadsBackFromItsFailedItems() throws Exception {
        // The form is built from the backend's own template and tags, so question and tag hashes
        // match what the backend expects on upload.
        BackendState.Template daily = backend.state.templates.get("tpl-daily");
        ArrayList<InspectionSection> sections = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> section : daily.sections.entrySet()) {
            ArrayList<AnswerRule> questions = new ArrayList<>();
            for (JSONObject question : section.getValue()) {
                questions.add(new AnswerRule(question));
            }
            sections.add(new InspectionSection(section.getKey(), questions));
        }
        ArrayMap<String, ResponseInfo> tags = new ArrayMap<>();
        for (JSONObject tag : backend.state.tags.values()) {
            tags.put(tag.getString("hash"), new ResponseInfo(tag));
        }
        // Photos are kept under .../<inspection>/<question>/n.jpeg: the folder names the question.
        File photo = new File(Smart24.getAppContext().getFilesDir(), "FieldCheck/dc/insp-1/q-lights/1.jpeg");
        // The photo's folders may not exist yet in a fresh files directory.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 JPEG is written so the image loaded back at the end can be recognised by
            // its width.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayMap<String, CheckValue> answers = new ArrayMap<>();
        // The lights question fails with a comment and the photo; the fuel question gets a number
        // and no photo.
        answers.put("q-lights", new CheckValue(Boolean.FALSE, "Left light out", photo.getAbsolutePath()));
        answers.put("q-fuel", new CheckValue(Integer.valueOf(60), "", null));
        InspectionForm form = new InspectionForm(sections, tags, answers);
        // The inspection's failed items come from the form, so they agree with the answers just
        // given.
        Inspection inspection = new Inspection("insp-1", new Vehicle("veh-van-1", "VAN 1", "KX19 ABC", "Van"),
                new Template("tpl-daily", daily.title, daily.desc, null, null, new ArrayList<>()),
                1000, 1600, null, form.collectFailedItems(), 2);
        Smart24.getDatabase().saveInspection("insp-1", inspection, form);

        AtomicReference<Boolean> uploaded = new AtomicReference<>();
        ArrayList<String> hashes = new ArrayList<>(List.of("insp-1"));
        // The callback gets a Boolean that is true when the upload succeeded.
        SyncManager.uploadInspections(hashes, uploaded::set);
        assertTrue(await(uploaded));
        // The stored inspection's status moves to 4 after the upload.
        assertEquals(4, Smart24.getDatabase().getInspection("insp-1").getStatus());
        JSONArray sent = backend.state.inspections.get("insp-1").getJSONArray("answers");
        // The order of the answers sent is not relied on; the lights answer is picked from the
        // first two by its hash.
        JSONObject lights = sent.getJSONObject(0).getString("hash").equals("q-lights") ? sent.getJSONObject(0) : sent.getJSONObject(1);
        assertFalse(lights.getBoolean("boolean"));
        assertEquals("Left light out", lights.getString("comments"));
        // The backend keeps the photo bytes under the inspection and the question.
        assertTrue(backend.state.photos.get("insp-1").get("q-lights").length > 0);

        AtomicReference<JSONObject> failed = new AtomicReference<>();
        // The failed items are fetched back for the tag-safety tag. The first question of the
        // first result carries the comment and an image reference, which fetchImage then turns
        // back into a bitmap.
        InspectionApi.Companion.fetchInspection("insp-1", "tag-safety", true, (success, json, deactivated) -> {
            failed.set(json);
            return Unit.INSTANCE;
        });
        JSONObject answer = await(failed).getJSONArray("result").getJSONObject(0)
                .getJSONArray("questions").getJSONObject(0).getJSONObject("answer");
        assertEquals("Left light out", answer.getString("comment"));
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        SyncManager.INSTANCE.fetchImage(answer.getString("image"), (success, bitmap) -> {
            loaded.set(bitmap);
            return Unit.INSTANCE;
        });
        // A width of 8 shows that the photo written above made the full round trip.
        assertEquals(8, await(loaded).getWidth());
    }

    @Test
    public void incidentsOfACountryNamedWithASpace() throws Exception {
        AtomicReference<JSONArray> country = new AtomicReference<>();
        // A country name with a space is sent, and the backend answers with the hyphenated slug
        // used by the two calls that follow.
        CountryIncidentsApi.Companion.fetchCountryIncidents("United Kingdom", (success, array) -> {
            country.set(array);
            return Unit.INSTANCE;
        });
        String slug = await(country).getJSONObject(0).getString("slug");
        assertEquals("united-kingdom", slug);

        AtomicReference<JSONArray> alerts = new AtomicReference<>();
        AlertsApi.Companion.fetchIncidentAlerts(slug, (success, array) -> {
            alerts.set(array);
            return Unit.INSTANCE;
        });
        // The alert JSON is decoded with the app's kotlinx serializer, so the field names and the
        // nested time value are checked as the app reads them.
        Alerts alert = Json.Default.decodeFromString(Alerts.Companion.serializer(), await(alerts).getJSONObject(0).toString());
        assertEquals("Storm", alert.getTitle());
        assertEquals("5 hours ago", alert.getWhen().getHuman());

        AtomicReference<JSONArray> reports = new AtomicReference<>();
        ThreatReportsApi.Companion.fetchThreatReports(slug, (success, array) -> {
            reports.set(array);
            return Unit.INSTANCE;
        });
        ThreatReports report = Json.Default.decodeFromString(ThreatReports.Companion.serializer(), await(reports).getJSONObject(0).toString());
        // The threat report's content is decoded the same way; its first entry's rate is read.
        assertEquals(2, report.getContent().get(0).getRate());
    }

    @Test
    public void aWrongSmsCodeIsRefusedWithTheServersWordsAndNotAsADeactivation() throws Exception {
        // A fresh code is set on the tracker, so "wrong" is a mismatch and not a missing code.
        tracker.smsCode = backend.state.newSmsCode();
        AtomicReference<Object[]> wrong = new AtomicReference<>();
        SmsAuthRequests.Companion.submitAuthCode("wrong", (success, json, deactivated) -> {
            wrong.set(new Object[]{success, json, deactivated});
            return Unit.INSTANCE;
        });
        assertEquals(Boolean.FALSE, await(wrong)[0]);
        assertEquals("The verification code is not valid", ((JSONObject) wrong.get()[1]).getString("message"));
        // The third argument is the deactivation flag; a refused code must leave it false and the
        // tracker unverified.
        assertEquals(Boolean.FALSE, wrong.get()[2]);
        assertFalse(tracker.smsVerified);
    }
}
