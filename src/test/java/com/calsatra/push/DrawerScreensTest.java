/*
 * Tests the screens reached from the drawer on a device registered through the launcher: the
 * activity log list, support's three buttons, the info screen and its support mail, and the
 * notification activity that hands on to home. Each test gets a new backend and a new registration
 * in setUp, and tearDown stops the backend. The tracker that registration returns supplies the id
 * that info must show. The tests open screens with the shared helpers, tap views, and check the
 * intent each screen starts next.
 */
package com.calsatra.push;

import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.activity.ActivityLogActivity;
import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.InfoController;
import com.calsatra.push.activity.NotificationActivity;
import com.calsatra.push.activity.OnBoardingMainController;
import com.calsatra.push.activity.PrivacyController;
import com.calsatra.push.activity.SupportController;
import com.calsatra.push.inspection.ActivityLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.BackendState;
import zendesk.support.guide.HelpCenterActivity;

/** The activity log, support, info and the notification trampoline. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private BackendServer backend;
    private BackendState.Tracker tracker;

    @Before
    public void register() throws Exception {
        backend = ScreensSupport.startBackend();
        tracker = registerThroughLauncher(backend, "fay@example.com");
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
    }

    @Test
    public void theActivityLogListsTheStoredEventsUnderTheirDay() {
        // Times are whole seconds, and the first entry is one minute before the second; the header
        // check below expects both to fall on today.
        int now = (int) (System.currentTimeMillis() / 1000);
        Smart24.getDatabase().insertActivity(new ActivityLog(ActivityLog.ActivityType.TRACKING_ON, now - 60, null));
        Smart24.getDatabase().insertActivity(new ActivityLog(ActivityLog.ActivityType.CHECK_IN, now, null));
        ActivityLogActivity log = open(ActivityLogActivity.class);

        RecyclerView list = log.findViewById(R.id.rv_activity_log);
        // Measuring and laying the list out makes the RecyclerView bind its rows, so child 0, the
        // day header, exists as a view.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        // one day's header, then its entries: the two above and what registering logged
        assertEquals(Smart24.getDatabase().getActivityLog().size() + 1, list.getAdapter().getItemCount());
        assertEquals(log.getString(R.string.today),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_activity_log_header)).getText().toString());
        // The empty-list message must be hidden when there are entries.
        assertEquals(View.GONE, log.findViewById(R.id.tv_no_activity).getVisibility());
    }

    @Test
    public void supportOpensTheHelpCentreTheIntroductionAndThePrivacyPage() {
        SupportController support = open(SupportController.class);
        tap(support, R.id.btnHelpCentre);
        Intent help = nextStarted(support, HelpCenterActivity.class);
        // The help-centre screen is opened from support's intent, and its visible text is
        // collected to check both what it shows and that no contact option appears.
        HelpCenterActivity centre = open(HelpCenterActivity.class, help);
        String shown = texts(centre.getWindow().getDecorView());
        // The collected text is the assert message, so a failure prints what the screen showed.
        assertTrue(shown, shown.contains("200947175") && !shown.contains("Contact us"));

        tap(support, R.id.btnIntroduction);
        Intent intro = nextStarted(support, OnBoardingMainController.class);
        // The introduction is told through its extras that support opened it and that it runs as
        // an intro.
        assertEquals("SupportController", intro.getStringExtra("origin"));
        assertTrue(intro.getBooleanExtra("intro", false));

        tap(support, R.id.btnPrivacyPolicy);
        PrivacyController privacy = open(PrivacyController.class, nextStarted(support, PrivacyController.class));
        // The privacy screen must load the fixed policy address into its WebView.
        assertEquals("https://www.policy-host.example/privacy/",
                shadowOf((android.webkit.WebView) privacy.findViewById(R.id.wvPrivacyPolicy)).getLastLoadedUrl());
    }

    /**
     * Walks the view tree depth first and collects each TextView's text on a line of its own. A
     * group adds only its children's text, so a layout with TextViews "A" then "B" yields
     * "A\nB\n".
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void infoShowsTheAccountAndMailsSupport() {
        open(HomeController.class); // the drawer's screens are reached from home
        InfoController info = open(InfoController.class);
        // The tracker id comes from the registration done in setUp, so info shows the registered
        // account.
        assertEquals(tracker.trackerId, ((TextView) info.findViewById(R.id.tvTrackerID)).getText().toString());
        assertEquals("fay@example.com", ((TextView) info.findViewById(R.id.tvEmail)).getText().toString());

        tap(info, R.id.btnContactSupport);
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail body names the account in a "Tracker ID : " line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Tracker ID : " + tracker.trackerId));
    }

    @Test
    public void mailingSupportWithNoMailAppKeepsInfoOpen() {
        open(HomeController.class);
        InfoController info = open(InfoController.class);
        // a device with no app that sends mail
        shadowOf(info.getApplication()).checkActivities(true);

        tap(info, R.id.btnContactSupport);
        // With activity checking on, starting an activity that no app resolves throws. The contact
        // tap must survive that and leave info open.
        assertTrue(!info.isFinishing());
    }

    @Test
    public void aNotificationTapOpensHome() {
        NotificationActivity trampoline = open(NotificationActivity.class);
        // The notification activity finishes itself right away and starts home.
        assertTrue(trampoline.isFinishing());
        nextStarted(trampoline, HomeController.class);
    }
}
