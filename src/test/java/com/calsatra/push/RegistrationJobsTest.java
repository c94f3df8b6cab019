/*
 * Robolectric tests of the launcher's flows against a local backend: the introduction pages,
 * registration with an emailed token, moving an email registered on another device, and a restart
 * after the backend deactivates the device. Screens are opened and tapped through ScreensSupport,
 * and each step that waits on the backend runs the main looper through waitFor until its reply has
 * been handled. Started activities are checked through the intents the screens leave behind, and
 * their intents are passed on to open the next screen as the system would.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.OnBoardingController;
import com.calsatra.push.activity.OnBoardingMainController;
import com.calsatra.push.activity.RegistrationController;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.BackendState;

/** Onboarding, and registration, deactivation and restart, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
    /**
     * Started before each test and stopped after it, along with the screens ScreensSupport opened.
     */
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Also points the app's API at this server and clears sync flags left by earlier tests.
        backend = ScreensSupport.startBackend();
    }

    @After
    public void stopBackend() {
        // Waits for pending reports, closes the opened screens and stops the server.
        ScreensSupport.tearDown(backend);
    }

    @Test
    public void theIntroductionLeadsFromTheLauncherBackToTheForm() {
        // The introduction has not been read yet, so the launcher goes on to the welcome screen.
        RegistrationController launcher = open(RegistrationController.class);
        // Opened with the intent the launcher started, so it sees where it was started from.
        OnBoardingMainController welcome = open(OnBoardingMainController.class, nextStarted(launcher, OnBoardingMainController.class));
        tap(welcome, R.id.continueButton);
        // Continue must start the page screen.
        OnBoardingController pages = open(OnBoardingController.class, nextStarted(welcome, OnBoardingController.class));

        // The pager under test; tapping its first child moves one page on.
        ViewPager pager = pages.findViewById(R.id.view_pager);
        // Coming from registration, the vehicle-services slide is shown too: five pages, each tap one on.
        assertEquals(5, pager.getAdapter().getCount());
        // Four taps from page 0 reach the last page, index 4 of 5.
        for (int i = 0; i < 4; i++) {
            pager.getChildAt(0).performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        // On the last page the got-it button shows and the dots are hidden.
        assertEquals(View.VISIBLE, pages.findViewById(R.id.gotItButton).getVisibility());
        assertEquals(View.GONE, pages.findViewById(R.id.layoutDots).getVisibility());
        // Got it must lead back to the registration form.
        tap(pages, R.id.gotItButton);

        nextStarted(pages, RegistrationController.class);
        // The introduction now counts as read, so the launcher will not show it again.
        assertTrue(AppUtils.helper.isOnboardingPagesRead());
    }

    @Test
    public void theEmailedTokenRegistersTheDeviceAndOpensHome() {
        // the organisation's own features list: it decides the app's features, whatever the tier
        backend.state.appFeatures.add("data_collection");
        // Registers with the emailed token and returns the backend's record of this device.
        BackendState.Tracker tracker = registerThroughLauncher(backend, "ana@example.com");

        // The backend knows the device under this email.
        assertNotNull(tracker);
        // The device counts itself registered, with the backend's tracker id, the email and the
        // organisation's name stored.
        assertTrue(AppUtils2.isRegistered());
        assertEquals(tracker.trackerId, AppUtils.helper.getTrackerId());
        assertEquals("ana@example.com", AppUtils.helper.getEmail());
        assertEquals(backend.state.clientName, AppPrefs.getInstance().getString("client", ""));

        // home, the first screen of the app's process, takes the list up: vehicles, and no map
        Smart24.setLocationActive(false);
        // Opening home applies the organisation's list: data collection on, map off.
        open(HomeController.class);
        // The features come from the organisation's list, not from the tier.
        assertTrue(FeatureFlags.INSTANCE.isDataCollectionEnabled() && !FeatureFlags.INSTANCE.isMapEnabled());
        // the parsed list is the process's: the default one back for the next tests
        FeatureFlags.INSTANCE.parseAppFeatures(AppUtils2.getEnabledFeatures());
    }

    @Test
    public void anEmailRegisteredElsewhereMovesHereOnlyAfterConfirmation() {
        // Another device already holds this email and is active.
        BackendState.Tracker other = backend.state.register("ben@example.com", "another-phone");
        // Skips the introduction so the launcher shows its form straight away.
        AppUtils.helper.setOnboardingPagesRead(true);
        RegistrationController form = open(RegistrationController.class);
        // Switches the form to enterprise registration, with a key instead of a token.
        tap(form, R.id.btnEnterprise);
        type(form, R.id.etEmail, "ben@example.com");
        type(form, R.id.etEnterpriseKey, "FIELD-OPS-2024");
        type(form, R.id.etFirstName, "Ben");
        // Registering an email held elsewhere must ask for confirmation first.
        tap(form, R.id.btnRegister);

        // Waits for the backend's answer to show the confirmation dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Until confirmed, nothing moves: this device is unregistered and the other still active.
        assertFalse(AppUtils2.isRegistered());
        assertTrue(other.active);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Confirming registers here; the form finishes and starts home.
        waitFor(form::isFinishing);
        nextStarted(form, HomeController.class);
        // The other device has been deactivated.
        assertFalse(other.active);
        // The backend now holds an enterprise tracker for this email with the first name typed.
        BackendState.Tracker here = backend.state.trackerOfEmail("ben@example.com");
        assertTrue(here.enterprise);
        assertEquals("Ben", here.firstName);
        // The enterprise choice is also kept in the app's preferences.
        assertTrue(AppPrefs.getInstance().getBoolean("enterprise", false));
    }

    @Test
    public void aDeactivatedDeviceRestartsIntoItsRegistrationForm() {
        // A registered device with the enterprise flag stored locally.
        BackendState.Tracker tracker = registerThroughLauncher(backend, "cleo@example.com");
        AppPrefs.getInstance().putBoolean("enterprise", true);
        // The backend now treats this device as deactivated.
        tracker.active = false;

        // Opening the launcher again starts home, and the server's answer then restarts the form.
        open(RegistrationController.class);
        // Started activities are read from the application, since the restart need not come from
        // the launcher.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = new ArrayList<>();
        // Drains every started intent on each looper pass into a list kept outside the lambda,
        // until two have been seen.
        waitFor(() -> {
            for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
                started.add(next);
            }
            return started.size() == 2;
        });
        // The registered device went on to home, then the server's answer restarted it into the form.
        assertTrue(started.stream().anyMatch(i -> HomeController.class.getName().equals(i.getComponent().getClassName())));
        // The restart is the intent whose deactive extra is 1; get fails the test if there is
        // none.
        Intent restart = started.stream().filter(i -> i.getIntExtra("deactive", 0) == 1).findFirst().get();
        assertEquals(RegistrationController.class.getName(), restart.getComponent().getClassName());
        // The restart keeps the enterprise flag, so the form opens in enterprise mode.
        assertTrue(restart.getBooleanExtra("enterprise", false));

        // Opening the form with that intent clears the registration and shows the enterprise
        // layout and a dialog.
        RegistrationController form = open(RegistrationController.class, restart);
        assertFalse(AppUtils2.isRegistered());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutEnterprise).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
