/*
 * Shows a list of per-country notification switches, one row per entry. Each switch change goes
 * back through a callback with the row's entry and its new checked state. Every view holder shares
 * the adapter's one callback and resets its switch whenever a row is rebound.
 */
package com.calsatra.push.activity.incident;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.ArimoRegularTextView;
import com.calsatra.push.R;
import com.calsatra.push.inspection.IncidentAlertNotification;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> {
    private List<IncidentAlertNotification> subscriptions;
    private final Function2<IncidentAlertNotification, Boolean, Unit> itemChecked;

    public SubscriptionAdapter(List<IncidentAlertNotification> subscriptions, Function2<? super IncidentAlertNotification, ? super Boolean, Unit> itemChecked) {
        this.itemChecked = (Function2<IncidentAlertNotification, Boolean, Unit>) itemChecked;
        this.subscriptions = subscriptions;
    }

    @Override
    public void onBindViewHolder(SubscriptionViewHolder holder, int position) {
        IncidentAlertNotification currentCountry = subscriptions.get(position);
        holder.bind(currentCountry);
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        final View view = layoutInflater.inflate(com.calsatra.push.R.layout.incident_notification_settings_details_cell, null);
        return new SubscriptionViewHolder(view, itemChecked);
    }

    /**
     * Only the list reference is swapped; nothing is notified here, so rows change once the list
     * view rebinds them.
     */
    public final void setSubscriptions(List<IncidentAlertNotification> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public final static class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        private final View containerView;
        private final Function2<IncidentAlertNotification, Boolean, Unit> itemChecked;

        public SubscriptionViewHolder(View containerView, Function2<? super IncidentAlertNotification, ? super Boolean, Unit> itemChecked) {
            super(containerView);
            this.containerView = containerView;
            this.itemChecked = (Function2<IncidentAlertNotification, Boolean, Unit>) itemChecked;
        }

        public final void bind(final IncidentAlertNotification subscription) {
            String country = subscription.getCountry();
            // The boxed current-country flag is compared with true, so a null flag is treated like
            // false; an entry flagged for France reads "Current country (France)".
            country = Intrinsics.areEqual(subscription.getCurrentCountry(), true) ? ("Current country (" + subscription.getCountry() + ")") : country;
            ((ArimoRegularTextView) itemView.findViewById(R.id.subscriptionCountryText)).setText(country);
            Switch itemSwitch = itemView.findViewById(R.id.subscriptionSwitch);
            if (itemSwitch != null) {
                // Clearing the listener first stops setChecked from firing the callback left by
                // the entry this recycled row showed before, which would report a change the user
                // never made.
                itemSwitch.setOnCheckedChangeListener(null);
                itemSwitch.setChecked(subscription.isNotificationEnabled());
            }
            if (itemSwitch != null) {
                // The new listener captures this row's entry, so a toggle reports the entry now
                // shown together with the switch's new state.
                itemSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    itemChecked.invoke(subscription, isChecked);
                });
            }
        }
    }
}
