/*
 * Supplies the pages of a ViewPager2 for incident subscriptions: one page per subscription, then
 * one last page for adding a country. The stored alert type decides whether every subscription
 * page is an alert page or a threat report page. Each page gets the callbacks passed in here, so
 * its user actions reach the host. The add and remove methods change the shared subscription list
 * in place and then report the change to the pager.
 */
package com.calsatra.push.activity.incident;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class IncidentPagerAdapter extends FragmentStateAdapter {
    private com.calsatra.push.inspection.AlertType type;

    private final Function1<Boolean, Unit> onLoadingNetwork;

    private final FragmentActivity fragment;

    private List<com.calsatra.push.inspection.IncidentSubscription> subscriptions;

    private final Function1<com.calsatra.push.inspection.AlertType, Unit> onTypeSelected;
    private final Function1<com.calsatra.push.inspection.IncidentSubscription, Unit> onUnsubscribe;
    private final Function1<String, Unit> onAddCountry;
    private final Function1<com.calsatra.push.inspection.Alerts, Unit> onAlertRowClick;
    private final Function1<com.calsatra.push.inspection.ThreatReportData, Unit> onThreatReportRowClick;

    /**
     * The callbacks are kept as given; the casts only narrow the wildcard types so they can be
     * invoked with exact argument types.
     */
    public IncidentPagerAdapter(com.calsatra.push.inspection.AlertType type,
                                List<com.calsatra.push.inspection.IncidentSubscription> subscription,
                                FragmentActivity fragment,
                                Function1<? super com.calsatra.push.inspection.AlertType, Unit> onTypeSelected,
                                Function1<? super com.calsatra.push.inspection.IncidentSubscription, Unit> onUnsubscribe,
                                Function1<? super String, Unit> onAddCountry,
                                Function1<? super com.calsatra.push.inspection.Alerts, Unit> onAlertRowClick,
                                Function1<? super com.calsatra.push.inspection.ThreatReportData, Unit> onThreatReportRowClick,
                                Function1<? super Boolean, Unit> onLoadingNetwork) {
        super(fragment);
        this.type = com.calsatra.push.inspection.AlertType.Alert;
        this.subscriptions = subscription;
        this.fragment = fragment;
        this.onTypeSelected = (Function1<com.calsatra.push.inspection.AlertType, Unit>) onTypeSelected;
        this.onUnsubscribe = (Function1<com.calsatra.push.inspection.IncidentSubscription, Unit>) onUnsubscribe;
        this.onAddCountry = (Function1<String, Unit>) onAddCountry;
        this.onAlertRowClick = (Function1<com.calsatra.push.inspection.Alerts, Unit>) onAlertRowClick;
        this.onThreatReportRowClick = (Function1<com.calsatra.push.inspection.ThreatReportData, Unit>) onThreatReportRowClick;
        this.onLoadingNetwork = (Function1<Boolean, Unit>) onLoadingNetwork;
        this.type = type;
    }

    /**
     * The page index is the subscription index; for example, with 3 subscriptions the count is 4,
     * positions 0 to 2 build subscription pages and position 3 builds the add-country page.
     */
    @Override
    public Fragment createFragment(int position) {
        // The last page is always the "add country" page.
        if ((getItemCount() - 1) == position) {
            // Here fragment still names the activity field, because the local of the same name is
            // declared only after this return.
            return new com.calsatra.push.activity.incident.AddCountryFragment(fragment, onAddCountry);
        }

        com.calsatra.push.activity.incident.IncidentPageFragment fragment = null;

        // Every subscription page is the same kind, chosen by the stored type; any type other than
        // Alert gets a threat report page.
        if (type == com.calsatra.push.inspection.AlertType.Alert) {
            fragment = new com.calsatra.push.activity.incident.AlertFragment(onTypeSelected, onUnsubscribe, onAlertRowClick, onLoadingNetwork);
            ((com.calsatra.push.activity.incident.AlertFragment) fragment).setSelectedAlert(subscriptions.get(position));
        } else {
            fragment = new com.calsatra.push.activity.incident.ThreatReportFragment(onTypeSelected, onUnsubscribe, onThreatReportRowClick, onLoadingNetwork);
            ((com.calsatra.push.activity.incident.ThreatReportFragment) fragment).setReport(subscriptions.get(position));

        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        // The extra one counts the add-country page, so the count is 1 even with no subscriptions.
        return subscriptions.size() + 1;
    }

    /**
     * New items are inserted at the old size, after the existing subscriptions, which keeps the
     * add-country page last; for example, 2 existing and 3 new report 3 items inserted from
     * position 2. The shared list must be mutable.
     */
    public final void addSubscriptions(List<com.calsatra.push.inspection.IncidentSubscription> newSubscription) {
        int start = subscriptions.size();
        CollectionsKt.addAll(subscriptions, newSubscription);
        notifyItemRangeInserted(start, newSubscription.size());
    }

    /**
     * Every element equal to one in oldSubscription is removed, but only one page is reported as
     * removed, so the caller is expected to pass the entries of the single page at position.
     */
    public final void removeSubscriptions(List<com.calsatra.push.inspection.IncidentSubscription> oldSubscription, int position) {
        CollectionsKt.removeAll(subscriptions, oldSubscription);
        if (position == 0)
            notifyItemRangeRemoved(0, 1);
        else
            notifyItemRemoved(position);
    }
}
