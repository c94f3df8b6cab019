/*
 * Exercises the home screen and the screens it opens on a device registered through the launcher.
 * Fine location, coarse location and call permissions are granted, location mode is high accuracy,
 * and a last fix is set. Taps on home open dialogs and activities. Actions that report to the
 * backend are checked by filtering the tracker's received reports by report_type while the main
 * looper runs. Each test gets its own backend and registration, and tearDown stops the backend.
 */
package com.calsatra.push;

import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.tap;
import static com.calsatra.push.ScreensSupport.type;
import static com.calsatra.push.ScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.MessagingController;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.PollGeofence;
import com.gallevo.sdk.DriveStartData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.BackendState;

/**
 * The jobs on the home screen of a device registered through the launcher, whose location
 * is permitted and known: status, menu and badge; check-in; messaging; emergency; calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Both are set anew in setUp; tracker holds the list of reports the backend records for this
     * device.
     */
    private BackendServer backend;
    private BackendState.Tracker tracker;

    @Before
    public void registerAndLocate() throws Exception {
        backend = ScreensSupport.startBackend();
        // An earlier test (CoreJobsTest's shake) may leave the emergency on: statics outlive a test.
        Smart24.setEmergencyActive(false);
        tracker = registerThroughLauncher(backend, "dana@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        // High-accuracy mode makes location services read as switched on.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The check-in test below moves this fix's time and expects its latitude in the report.
        ScreensSupport.locateInLondon();
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
    }

    private HomeController openHome() {
        return open(HomeController.class);
    }

    /** The reports the backend got of this type, in order. */
    private List<JSONObject> reports(String type) {
        List<JSONObject> found = new ArrayList<>();
        // The list is read under its own lock, the same lock used when the backend records
        // reports.
        synchronized (tracker.reports) {
            for (JSONObject report : tracker.reports) {
                if (type.equals(report.optString("report_type"))) {
                    found.add(report);
                }
            }
        }
        return found;
    }

    /**
     * Fails unless the newest dialog is a MaterialDialog that is showing, then returns it so its
     * buttons or list can be used.
     */
    private static MaterialDialog shownMaterialDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    /**
     * Lays the dialog's list out so its rows get view holders, clicks the row at the zero-based
     * adapter position, and runs the main looper so the click's work is done before returning.
     */
    private static void chooseItem(MaterialDialog dialog, int position) {
        RecyclerView list = dialog.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheStatusTheMenuOfTheFeaturesAndTheUnreadBadge() {
        // Two unread messages must appear as the badge text "2".
        AppPrefs.getInstance().putInt("unread_count", 2);
        HomeController home = openHome();

        assertEquals(home.getString(R.string.reporting_every), ((TextView) home.findViewById(R.id.tv2)).getText().toString());
        // The status line must show a 15-minute reporting interval.
        assertEquals("15 " + home.getString(R.string.minutes), ((TextView) home.findViewById(R.id.tv1)).getText().toString());
        assertEquals("2", ((TextView) home.findViewById(R.id.badge)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.badge).getVisibility());

        RecyclerView menu = home.findViewById(R.id.nav_drawer_recyclerview);
        menu.measure(0, 0);
        menu.layout(0, 0, 800, 2000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            labels.add(((TextView) menu.getChildAt(i).findViewById(R.id.nav_item_text)).getText().toString());
        }
        // The labels serve as the assert message, and containsAll lets the menu hold other entries
        // as well.
        assertTrue(labels.toString(), labels.containsAll(java.util.Arrays.asList("Settings", "Communication",
                "Support", "Info", "Activity Log")));
    }

    @Test
    public void thePermissionPagesAskInTurnAndAnAnsweredPageGoes() {
        HomeController home = openHome();
        // The permission pages are kept in HomeController's statics: a dialog and a list of page
        // layouts, whose first entry is the page asked first.
        Dialog pages = HomeController.Statics.getPermissionsDialog();
        assertTrue(pages.isShowing());
        assertEquals(R.layout.location_services_permission, (int) HomeController.Statics.getLayouts().get(0));

        pages.findViewById(R.id.enableLocBtn).performClick();
        // The location page's button must request fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Answering with a grant result of 0, which is PackageManager.PERMISSION_GRANTED, removes
        // that page. The dialog stays open for the pages still left.
        home.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});

        assertTrue(!HomeController.Statics.getLayouts().contains(R.layout.location_services_permission));
        assertTrue(HomeController.Statics.getPermissionsDialog().isShowing());
    }

    @Test
    public void aSearchlightPollAroundTheUserIsAnsweredFromThePanel() throws Exception {
        // Adds poll 31 to the backend and saves the same poll locally with an unknown status, so
        // home's triage panel lists exactly one poll.
        backend.state.addGeofencePoll(tracker.trackerId, "31", "Depot", 51.5080, -0.1280, 500, 3600);
        Smart24.getDatabase().saveGeoFence(new PollGeofence(backend.state.trackers.get(tracker.trackerId)
                .geofencePolls.get("31"), SafetyStatus.UNKNOWN));
        HomeController home = openHome();

        RecyclerView polls = home.findViewById(R.id.recyclerViewTriage);
        polls.measure(0, 0);
        polls.layout(0, 0, 800, 1200);
        assertEquals(1, polls.getAdapter().getItemCount());
        // Tapping the first row's safe button sends the answer.
        polls.getChildAt(0).findViewById(R.id.safeButton).performClick();

        waitFor(() -> !reports("poll_geofence").isEmpty());
        JSONObject answer = reports("poll_geofence").get(0).getJSONObject("properties");
        assertEquals("31", answer.getString("poll_id"));
        // The status travels as the SafetyStatus ordinal, and the stored geofence takes the same
        // status.
        assertEquals(SafetyStatus.SAFE.ordinal(), answer.getInt("status"));
        assertEquals(SafetyStatus.SAFE, Smart24.getDatabase().getGeofence("31").safetyStatus);
        // the answer is logged at the time it was given
        ActivityLog logged = Smart24.getDatabase().getActivityLog().get(0);
        assertEquals(ActivityLog.ActivityType.SL_STATUS_UPDATE, logged.getType());
        // The 60-second tolerance allows for the test's own running time.
        assertEquals(System.currentTimeMillis() / 1000, logged.getTimestamp(), 60);
    }

    @Test
    public void aCheckInReachesTheMonitoringTeam() {
        HomeController home = openHome();
        // the fix is taken as the check-in is tapped, so it is sent at once
        LocationHandler.lastLocation.setTime(System.currentTimeMillis() + 500);
        tap(home, R.id.bt_cin);
        // Item 0 sends a plain check-in; item 1, used in the next test, goes through the message
        // screen.
        chooseItem(shownMaterialDialog(), 0);

        waitFor(() -> !reports("checkin").isEmpty());
        // The reported latitude must equal the last fix's latitude to within 1e-6.
        assertEquals(51.5074, reports("checkin").get(0).optDouble("latitude"), 1e-6);
    }

    @Test
    public void aCheckInWithAMessageCarriesTheTypedText() {
        HomeController home = openHome();
        tap(home, R.id.bt_cin);
        chooseItem(shownMaterialDialog(), 1);

        // The compose intent is kept because the chat's result must later be delivered against it.
        Intent compose = nextStarted(home, MessagingController.class);
        MessagingController chat = open(MessagingController.class, compose);
        type(chat, R.id.etChat, "Arrived at the site");
        tap(chat, R.id.btnSend);
        // Sending finishes the chat screen and leaves its result behind.
        assertTrue(chat.isFinishing());
        // The chat's result intent is handed back to home as the answer to the compose intent,
        // which lets home send the check-in with the typed text.
        shadowOf(home).receiveResult(compose, Activity.RESULT_OK, shadowOf(chat).getResultIntent());

        waitFor(() -> !reports("checkin").isEmpty());
        assertEquals("Arrived at the site", reports("checkin").get(0).optJSONObject("message").optString("message"));
    }

    @Test
    public void aTypedMessageAndACannedOneAreSentToTheTeam() {
        HomeController home = openHome();
        tap(home, R.id.bt_send);
        MessagingController chat = open(MessagingController.class, nextStarted(home, MessagingController.class));

        type(chat, R.id.etChat, "Running late");
        tap(chat, R.id.btnSend);
        // The test waits by count, so the second send can be told apart from the first.
        waitFor(() -> reports("message").size() == 1);
        assertEquals("Running late", reports("message").get(0).optJSONObject("message").optString("message"));

        tap(chat, R.id.btnAttach);
        // Choosing canned item 1 makes the next send carry canned_id 1. The message sent is " back
        // at 5", with a leading space, which is the text appended after the choice.
        chooseItem(shownMaterialDialog(), 1);
        ((TextView) chat.findViewById(R.id.etChat)).append("back at 5");
        tap(chat, R.id.btnSend);
        waitFor(() -> reports("message").size() == 2);
        JSONObject canned = reports("message").get(1).optJSONObject("message");
        assertEquals(1, canned.optInt("canned_id", -1));
        assertEquals(" back at 5", canned.optString("message"));
    }

    @Test
    public void anEmergencyIsRaisedAndEndedFromHome() {
        HomeController home = openHome();
        tap(home, R.id.bt_fire);
        // The emergency button asks for confirmation, and the positive button confirms it. Idling
        // the main looper lets the change take effect before the state is checked.
        shownMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Smart24.isEmergencyActive());
        assertEquals(home.getString(R.string.emergency_c), ((TextView) home.findViewById(R.id.tv_state)).getText().toString());
        // Waits for the first tracking report to carry the emergency flag.
        waitFor(() -> !reports("tracking").isEmpty() && reports("tracking").get(0).optBoolean("emergency"));

        // A second tap on the same button, once confirmed, ends the emergency. The status returns
        // to safe and an emergency_reset report follows.
        tap(home, R.id.bt_fire);
        shownMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!Smart24.isEmergencyActive());
        assertEquals(home.getString(R.string.safe), ((TextView) home.findViewById(R.id.tv_state)).getText().toString());
        waitFor(() -> !reports("emergency_reset").isEmpty());
    }

    @Test
    public void aDriveThatStartsWhileHomeIsOpenShowsTheDrivingBanner() {
        HomeController home = openHome();
        DriveStartData start = new DriveStartData();
        start.driveId = String.valueOf(System.currentTimeMillis());
        // the SDK's callback to the app's receiver
        new DriveBroadcastReceiver().onDriveStart(home, start);
        shadowOf(Looper.getMainLooper()).idle();

        // The driving banner becomes visible on the open home screen once the main looper has run
        // the receiver's work.
        assertEquals(View.VISIBLE, home.findViewById(R.id.driving_layout).getVisibility());
    }

    @Test
    public void anEmergencyContactIsCalledFromTheList() {
        HomeController home = openHome();
        tap(home, R.id.bt_call);
        // The call button opens an AppCompat AlertDialog, not a MaterialDialog, listing the
        // contacts; position 1 is the second contact.
        ListView contacts = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(contacts).performItemClick(1);

        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent's data carries the chosen contact's number as its scheme-specific part.
        assertEquals("+15550100042", call.getData().getSchemeSpecificPart());
    }
}
