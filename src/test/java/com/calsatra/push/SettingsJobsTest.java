/*
 * Each test registers a device through the launcher against a freshly started backend and makes
 * location available, then works the settings, communication and SMS setup screens as a user
 * would. It checks the app's local state (AppSettings, AppPrefs, the database) and what the
 * backend's tracker record received. Network replies come back asynchronously, so the tests poll
 * with waitFor until the backend or a new dialog shows the result. Dialogs are confirmed by
 * clicking the MaterialDialog's positive button, and the screen that starts next is read from the
 * application's started-activity queue.
 */
package com.calsatra.push;

import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.tap;
import static com.calsatra.push.ScreensSupport.type;
import static com.calsatra.push.ScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calsatra.push.activity.CommunicationController;
import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.SMSSetupController;
import com.calsatra.push.activity.SettingsController;
import com.calsatra.push.inspection.CountryCodes;
import com.calsatra.push.utils.AppSettings;
import com.calsatra.push.utils.AppUtils2;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import backend.BackendServer;
import backend.BackendState;

/** The settings, the communication settings and the SMS fallback number. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Started anew for every test in register and stopped in stopBackend, so no test sees
     * another's state.
     */
    private BackendServer backend;
    /**
     * The backend's record for the device registered in register; tests read from it what the app
     * sent, such as settings, the SMS number and the SMS code.
     */
    private BackendState.Tracker tracker;

    @Before
    public void register() throws Exception {
        backend = ScreensSupport.startBackend();
        tracker = registerThroughLauncher(backend, "eli@example.com");
        // Location permissions and high-accuracy mode are set before any screen opens, so each
        // test starts with location available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
    }

    @Test
    public void changedSettingsAreStoredAndSentOnLeaving() {
        // A null intent starts the settings screen with no extras.
        ActivityController<SettingsController> screen = ScreensSupport.start(SettingsController.class, null);
        SettingsController settings = screen.get();
        Switch polling = settings.findViewById(R.id.pollSwitch);
        // Polling is on by default, so the single click below turns it off.
        assertTrue(polling.isChecked());
        polling.performClick();
        SeekBar interval = settings.findViewById(R.id.trackingIntervalSeekBar);
        // The listener is driven by hand in the order a real drag produces: start tracking,
        // progress change, stop tracking. Position 6 is expected to come out as 3600 seconds.
        shadowOf(interval).getOnSeekBarChangeListener().onStartTrackingTouch(interval);
        interval.setProgress(6);
        shadowOf(interval).getOnSeekBarChangeListener().onProgressChanged(interval, 6, true);
        shadowOf(interval).getOnSeekBarChangeListener().onStopTrackingTouch(interval);

        assertFalse(AppSettings.pollingEnabled);
        assertEquals(3600, AppSettings.trackingIntervalSeconds);
        // Pausing the screen is what sends the settings. The wait uses optBoolean with a default
        // of true, so a settings object that lacks the polling flag does not count as sent.
        screen.pause();

        waitFor(() -> tracker.settings != null && tracker.settings.optJSONObject("polling") != null
                && !tracker.settings.optJSONObject("polling").optBoolean("enabled", true));
        JSONObject tracking = tracker.settings.optJSONObject("tracking");
        assertEquals(3600, tracking.optInt("interval_seconds"));
    }

    @Test
    public void allMessagesAreDeletedAfterConfirmation() {
        // One saved message and an unread count of 1 give the clear action something to remove, so
        // both resets can be seen.
        Smart24.getDatabase().saveReport(7, 0, "p2d", "{\"message\":\"Call the office\"}", "message", 1700000000, "received");
        AppPrefs.getInstance().putInt("unread_count", 1);
        CommunicationController comms = open(CommunicationController.class);
        // The tap only opens a confirmation dialog; nothing is deleted until its positive button
        // is clicked.
        tap(comms, R.id.btnClearMessages);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(Smart24.getDatabase().getMessageReports().isEmpty());
        // The default of -1 separates a count reset to 0 from a key that was removed.
        assertEquals(0, AppPrefs.getInstance().getInt("unread_count", -1));
    }

    @Test
    public void theFallbackNumberIsVerifiedAndAuthorized() {
        CommunicationController comms = open(CommunicationController.class);
        tap(comms, R.id.rlSMSSetup);
        SMSSetupController verify = open(SMSSetupController.class, nextStarted(comms, SMSSetupController.class));
        Spinner countries = verify.findViewById(R.id.countrySpinner);
        // GB is chosen by its index in CountryCodes.isoCodes, and the main looper is idled so the
        // spinner's selection callback runs and fills the country code field with 44.
        countries.setSelection(Arrays.asList(CountryCodes.isoCodes).indexOf("GB"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("44", ((TextView) verify.findViewById(R.id.etCountryCode)).getText().toString());
        type(verify, R.id.etPhoneNumber, "7700900123");
        // The dialog present before the tap is kept, so the wait below ends only when a new dialog
        // appears after the backend's reply.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(verify, R.id.btnVerify);

        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        // The backend gets the number in international form: a plus sign, the code 44 and the
        // typed digits.
        assertEquals("+447700900123", tracker.smsNumber);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Confirming the dialog starts the authorization step as a new SMSSetupController, told
        // apart by its title extra.
        Intent authorization = app.getNextStartedActivity();
        assertEquals(verify.getString(R.string.authorization), authorization.getStringExtra("title"));

        SMSSetupController authorize = open(SMSSetupController.class, authorization);
        // The code the backend generated for this tracker, so this authorization succeeds.
        type(authorize, R.id.etAuthorizationCode, tracker.smsCode);
        Dialog sent = ShadowDialog.getLatestDialog();
        tap(authorize, R.id.btnVerify);
        waitFor(() -> ShadowDialog.getLatestDialog() != sent);

        assertTrue(tracker.smsVerified);
        // The number is stored locally without the plus sign, and the reply number comes from the
        // backend's state.
        assertEquals("447700900123", AppPrefs.getInstance().getString("sms_number", ""));
        assertEquals(backend.state.textNumber, AppPrefs.getInstance().getString("twilio_number", ""));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the final dialog goes to the home screen.
        assertEquals(HomeController.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // A newly opened communication screen reads the stored number back.
        TextView number = open(CommunicationController.class).findViewById(R.id.tvSMSNumber);
        assertEquals("447700900123", number.getText().toString());
    }

    @Test
    public void theShakeSensitivityBarRestartsDetectionWhenShakingCameOnAfterTheStart() throws Exception {
        // Shaking can only be detected once an accelerometer exists on the device.
        Sensor accelerometer = CoreTestSupport.addAccelerometer();
        // a new process whose saved settings have shaking off: ShakeDetector holds no context yet
        JSONObject settings = AppUtils2.getDefaultSettings();
        settings.getJSONObject("shake_for_emergency").put("enabled", false);
        AppPrefs.getInstance().putString("app_settings", settings.toString());
        // Clearing ShakeDetector's static context and calling onCreate again, with shaking saved
        // as off, sets up a process start in which detection never began.
        ReflectionHelpers.setStaticField(ShakeDetector.class, "context", null);
        Smart24.getInstance().onCreate();
        // then the monitoring team turns it on
        settings.getJSONObject("shake_for_emergency").put("enabled", true);
        // A set_settings push with shaking turned on arrives only after that start; idling the
        // main looper lets the settings it carries be applied.
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage.Builder("smart24@fcm.googleapis.com")
                .addData("type", "set_settings").addData("app_settings", settings.toString()).build());
        shadowOf(Looper.getMainLooper()).idle();

        SettingsController screen = ScreensSupport.start(SettingsController.class, null).get();
        assertTrue(((Switch) screen.findViewById(R.id.shakeSwitch)).isChecked());
        SeekBar sensitivity = screen.findViewById(R.id.shakeSensitivitySeekBar);
        // Moving the sensitivity bar and releasing it must start detection; the shake that follows
        // only raises an emergency if it did.
        shadowOf(sensitivity).getOnSeekBarChangeListener().onProgressChanged(sensitivity, 2, true);
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
        CoreTestSupport.shake(accelerometer);

        assertTrue(Smart24.isEmergencyActive());
    }
}
