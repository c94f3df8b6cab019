/*
 * Robolectric tests for the incident screens: each test registers a user with a local
 * BackendServer, starts a StaticImageServer, places the device in London, opens IncidentController
 * from the home drawer and drives the pages of its ViewPager2. The helpers build on each other:
 * openFromTheDrawer waits for the pager's adapter, page jumps to a position, lays the pager out
 * and fetches that page's fragment, and addCountry uses page on the last position. Once a page is
 * shown, rowsOf and topRow read its list after it holds the expected row count. Assertions check
 * both what the screens show and the subscriptions stored through Smart24.getDatabase().
 */
package com.calsatra.push;

import static com.calsatra.push.MoreScreensSupport.laidOut;
import static com.calsatra.push.MoreScreensSupport.tapDrawerEntry;
import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.SettingsController;
import com.calsatra.push.activity.incident.AddCountryFragment;
import com.calsatra.push.activity.incident.AlertDetailsView;
import com.calsatra.push.activity.incident.AlertFragment;
import com.calsatra.push.activity.incident.IncidentController;
import com.calsatra.push.activity.incident.IncidentNotificationSettingsDetailsView;
import com.calsatra.push.activity.incident.ThreatReportDetailsView;
import com.calsatra.push.activity.incident.ThreatReportFragment;
import com.calsatra.push.inspection.IncidentAlertNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import mapboxstatic.StaticImageServer;

/**
 * Incident alerts and threat reports of the user's country and of the countries they add,
 * their details, and unsubscribing, against the backend's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidentsJobTest {
    private BackendServer backend;
    /**
     * Records the request paths it receives in its requests list, which the alerts test searches
     * for a static map request.
     */
    private StaticImageServer images;

    @Before
    public void registerInLondon() throws Exception {
        backend = ScreensSupport.startBackend();
        images = StaticImageServer.start(0);
        // Registration comes before locating, and the tests expect the own-country page that
        // follows from the London location to be the United Kingdom.
        registerThroughLauncher(backend, "ida@example.com");
        ScreensSupport.locateInLondon();
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
        images.stop();
        // A system property lives for the whole JVM, so it is cleared here to keep it from
        // reaching the next test.
        System.clearProperty("com.mapbox.api.baseUrl");
    }

    private static ViewPager2 pager(IncidentController incidents) {
        return incidents.findViewById(R.id.incident_pager);
    }

    /** Shows the page at this position, as a swipe would, and returns its fragment. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(IncidentController incidents, int position) {
        ViewPager2 pager = pager(incidents);
        // With smoothScroll false the pager moves straight to the position; idling the main looper
        // lets the adapter create and attach that page's fragment.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric runs no layout pass of its own, so the pager is measured and laid out at a
        // fixed 800 by 2000 pixels; without a size, its inner RecyclerView has no room to bind the
        // page into.
        pager.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 800, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentStateAdapter tags each page fragment with "f" followed by its item id, so the
        // fragment is found by that tag; the cast is unchecked, so a caller naming the wrong
        // fragment type gets a ClassCastException where the result is assigned.
        return (T) incidents.getSupportFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(position));
    }

    /**
     * The entry is a string resource id such as R.string.alerts; the drawer entry is tapped by its
     * text, and the IncidentController it started is opened from that started intent.
     */
    private static IncidentController openFromTheDrawer(int entry) {
        HomeController home = open(HomeController.class);
        tapDrawerEntry(home, home.getString(entry));
        IncidentController incidents = open(IncidentController.class, nextStarted(home, IncidentController.class));
        waitFor(() -> pager(incidents).getAdapter() != null);
        return incidents;
    }

    /** Picks the country on the last page and adds it; the dialog that follows is returned. */
    private static void addCountry(IncidentController incidents, String country) {
        // The add-country page is taken to be the last one: with only the own country and the add
        // page, the count is 2 and last is 1.
        int last = pager(incidents).getAdapter().getItemCount() - 1;
        AddCountryFragment add = page(incidents, last);
        Spinner countries = add.requireView().findViewById(R.id.countrySpinner);
        List<String> names = new ArrayList<>();
        // The spinner's items are collected as text so the country can be chosen by name rather
        // than by position.
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            names.add(countries.getAdapter().getItem(i).toString());
        }
        countries.setSelection(names.indexOf(country));
        // The dialog showing before the click is kept so the wait below ends only on a newly shown
        // dialog, not on an older one still reported as latest; callers then read it with
        // getLatestDialog.
        Dialog before = ShadowDialog.getLatestDialog();
        add.requireView().findViewById(R.id.addCountryButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    private static RecyclerView rowsOf(Fragment page, int listId, int count) {
        RecyclerView rows = page.requireView().findViewById(listId);
        // The adapter arrives and fills asynchronously, so the wait needs both a non-null adapter
        // and exactly count items before the list is laid out and returned.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count);
        return laidOut(rows);
    }

    /** The row drawn at the top (the lists lay out in reverse). */
    private static View topRow(RecyclerView rows) {
        // Picks the child with the smallest top; on a tie the earlier child is kept. The list must
        // hold at least one laid-out row, since child 0 is read first.
        View top = rows.getChildAt(0);
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getTop() < top.getTop()) {
                top = rows.getChildAt(i);
            }
        }
        return top;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void twoCountriesAreAddedTheirAlertsAndThreatReportsShownAndOneIsUnsubscribed() {
        IncidentController incidents = openFromTheDrawer(R.string.alerts);
        // the user's own country first (it is looked up and subscribed), then the page to add one
        waitFor(() -> pager(incidents).getAdapter().getItemCount() == 2);
        AlertFragment home = page(incidents, 0);
        assertEquals(View.GONE, home.requireView().findViewById(R.id.unsubscribeButton).getVisibility());

        addCountry(incidents, "France");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming France's dialog stores it with notifications on; Kenya's dialog is answered
        // with the negative button, which still subscribes it but with notifications off, as the
        // stored list shows.
        addCountry(incidents, "Kenya");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Four pages now: United Kingdom, France, Kenya, and the add page last.
        assertEquals(4, pager(incidents).getAdapter().getItemCount());
        List<String> stored = new ArrayList<>();
        for (IncidentAlertNotification country : Smart24.getDatabase().getCountrySubscriptions()) {
            stored.add(country.getCountry() + "/" + country.getSlug() + "/" + country.getNotificationEnabled());
        }
        // Subscriptions come back in the order they were added, each written as
        // country/slug/notificationEnabled.
        assertEquals("[United Kingdom/united-kingdom/true, France/france/true, Kenya/kenya/false]", stored.toString());

        // France's alerts, newest first, each with its static map
        AlertFragment france = page(incidents, 1);
        // France's page is position 1, right after the own country, and its list must reach two
        // alerts.
        RecyclerView alerts = rowsOf(france, R.id.alertList, 2);
        assertEquals("Transport strike", text(topRow(alerts), R.id.alertCellTitle));
        // The request paths are passed as the failure message, so a miss shows every path the
        // image server saw.
        assertTrue(images.requests.toString(), images.requests.stream().anyMatch(p -> p.contains("/light-v10/static/2.352200,48.856600,")));
        topRow(alerts).performClick();
        // The row click starts AlertDetailsView, and the screen is built from that started intent.
        AlertDetailsView detail = open(AlertDetailsView.class, nextStarted(incidents, AlertDetailsView.class));
        assertTrue(((TextView) detail.findViewById(R.id.alertDetailsDescription)).getText().toString().contains("Paris"));

        // the same page as threat reports
        france.requireView().findViewById(R.id.viewReportButton).performClick();
        // Idling lets the switch to threat reports replace the page before it is fetched again.
        shadowOf(Looper.getMainLooper()).idle();
        // The same position now holds a ThreatReportFragment, so the earlier AlertFragment
        // reference is stale and a new lookup is needed.
        ThreatReportFragment reports = page(incidents, 1);
        RecyclerView sections = rowsOf(reports, R.id.reportList, 2);
        topRow(sections).performClick();
        ThreatReportDetailsView section = open(ThreatReportDetailsView.class, nextStarted(incidents, ThreatReportDetailsView.class));
        String title = ((TextView) section.findViewById(R.id.threatReportTitle)).getText().toString();
        // The detail screen's title must match the title shown on the row that was tapped.
        assertEquals(text(topRow(sections), R.id.threatTitleText), title);

        // Kenya is given up
        ThreatReportFragment kenya = page(incidents, 2);
        kenya.requireView().findViewById(R.id.unsubscribeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unsubscribing removes Kenya's page, leaving United Kingdom, France and the add page, and
        // drops its stored subscription.
        assertEquals(3, pager(incidents).getAdapter().getItemCount());
        assertFalse(Smart24.getDatabase().isCountrySubscribed("Kenya"));
    }

    @Test
    public void threatReportsAreShownAgainAfterTheScreenTurns() {
        HomeController home = open(HomeController.class);
        tapDrawerEntry(home, home.getString(R.string.threat_reports));
        ActivityController<IncidentController> screen =
                ScreensSupport.start(IncidentController.class, nextStarted(home, IncidentController.class));
        waitFor(() -> pager(screen.get()).getAdapter() != null);
        // The first page is shown and laid out before the turn, so the screen has state to save.
        page(screen.get(), 0);

        // turned, the screen is made again from the state it saved
        screen.recreate();
        // recreate builds a new activity instance, so screen.get() is read again; the reference
        // from before the turn must not be reused.
        IncidentController turned = screen.get();
        waitFor(() -> pager(turned).getAdapter() != null);
        ThreatReportFragment reports = page(turned, 0);
        // One report row is expected for the United Kingdom, and the page title names it.
        rowsOf(reports, R.id.reportList, 1);
        assertEquals("United Kingdom", text(reports.requireView(), R.id.titleText));
    }

    @Test
    public void aCountryTheServiceDoesNotCoverAddsNoPage() {
        IncidentController incidents = openFromTheDrawer(R.string.threat_reports);
        waitFor(() -> pager(incidents).getAdapter().getItemCount() == 2);
        int last = pager(incidents).getAdapter().getItemCount() - 1;
        AddCountryFragment add = page(incidents, last);
        Spinner countries = add.requireView().findViewById(R.id.countrySpinner);
        // Peru is chosen by its text; if no item matched, the spinner would keep its current
        // selection.
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (countries.getAdapter().getItem(i).toString().equals("Peru")) {
                countries.setSelection(i);
            }
        }
        add.requireView().findViewById(R.id.addCountryButton).performClick();

        // The wait ends on the first toast shown, which must name Peru.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Peru"));
        // No page is added and nothing is stored for Peru.
        assertEquals(2, pager(incidents).getAdapter().getItemCount());
        assertFalse(Smart24.getDatabase().isCountrySubscribed("Peru"));
    }
    @Test
    public void notificationsAreSwitchedOffForAllCountriesAndBackOnForOne() {
        IncidentController incidents = openFromTheDrawer(R.string.alerts);
        waitFor(() -> pager(incidents).getAdapter().getItemCount() == 2);
        // France is added with notifications on, so two subscriptions exist, both enabled.
        addCountry(incidents, "France");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        SettingsController settings = open(SettingsController.class);
        // The incident settings row opens the per-country notification switches.
        settings.findViewById(R.id.incidentSettingsRow).performClick();
        IncidentNotificationSettingsDetailsView switches = open(IncidentNotificationSettingsDetailsView.class,
                nextStarted(settings, IncidentNotificationSettingsDetailsView.class));
        RecyclerView countries = switches.findViewById(R.id.alertList);
        // One row per subscription: United Kingdom and France.
        waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getItemCount() == 2);
        laidOut(countries);
        // the user's own country is named as such
        assertTrue(MoreScreensSupport.findText(countries, "Current country (United Kingdom)") != null);
        Switch all = switches.findViewById(R.id.metaFieldSwitch);
        // The switch for all countries starts checked, with both subscriptions enabled.
        assertTrue(all.isChecked());

        // The click writes the change to the database for every subscription, checked by the loop
        // below without idling first.
        all.performClick();
        for (IncidentAlertNotification country : Smart24.getDatabase().getCountrySubscriptions()) {
            assertFalse(country.getCountry(), country.getNotificationEnabled());
        }

        // Laid out again so the rows reflect the switched-off state before France's row is looked
        // up.
        laidOut(countries);
        View france = MoreScreensSupport.findText(countries, "France");
        ((Switch) ((View) france.getParent()).findViewById(R.id.subscriptionSwitch)).performClick();
        // France's switch is found through the parent of its title text; after idling, only France
        // is stored as enabled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> stored = new ArrayList<>();
        for (IncidentAlertNotification country : Smart24.getDatabase().getCountrySubscriptions()) {
            stored.add(country.getCountry() + "/" + country.getNotificationEnabled());
        }
        assertEquals("[United Kingdom/false, France/true]", stored.toString());
        // The all-countries switch shows checked again with one country on, though the United
        // Kingdom stays off.
        assertTrue(all.isChecked());
    }
}
