/*
 * Shows the stored activity log as a list of day groups, with a placeholder text when the log is
 * empty. onCreate loads the log and splits it into runs of same-day entries before it builds the
 * RecyclerView, so the adapter receives the grouped list. A local broadcast receiver reapplies the
 * emergency theme when an "apply_theme" action arrives. It is registered in onResume and
 * unregistered in onPause.
 */
package com.calsatra.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.inspection.ActivityLog;

import java.util.ArrayList;

public final class ActivityLogActivity extends BaseActivity {

    private RecyclerView.LayoutManager viewManager;
    private RecyclerView.Adapter<?> viewAdapter;
    private BroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds one inner list per day. groupActivities replaces this field with a new list, so the
     * adapter must be built after that call or it would keep the old empty list.
     */
    private ArrayList<ArrayList<ActivityLog>> activities = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView noActivityTextView;

    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("apply_theme");
        return filter;
    }

    private void setupViews() {
        noActivityTextView = findViewById(R.id.tv_no_activity);

        viewManager = new LinearLayoutManager(this);
        viewAdapter = new ActivityLogAdapter(activities);

        recyclerView = findViewById(R.id.rv_activity_log);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(viewManager);

        recyclerView.setAdapter(viewAdapter);

        // The empty check uses the grouped list, which stays empty when the database log had no
        // entries.
        if (activities.size() == 0) {
            recyclerView.setVisibility(View.GONE);

            noActivityTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);

            noActivityTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Groups the log by comparing each entry only with the one before it, so the database order
     * decides the grouping; for days A, A, B, A the result is [A, A], [B], [A].
     */
    private void groupActivities() {
        ArrayList<ActivityLog> act = Smart24.getDatabase().getActivityLog();

        // With no entries the field keeps its initial empty list, which setupViews then shows as
        // the no-activity text.
        if (act.size() == 0) {
            return;
        }

        // Temporary groups arraylist to be published
        ArrayList<ArrayList<ActivityLog>> groupsList = new ArrayList<>();

        // Items of the current day
        ArrayList<ActivityLog> group = new ArrayList<>();
        group.add(act.get(0));

        for (int i = 1; i < act.size(); i++) {
            ActivityLog activity = act.get(i);

            // Day change
            if (!activity.isSameDay(act.get(i - 1))) {
                groupsList.add(group);

                // New list of activities for the next day
                group = new ArrayList<>();
            }

            group.add(activity);
        }

        // The loop never closes the last open group, so it is added here; a single-entry log
        // yields one group of one.
        groupsList.add(group);

        this.activities = groupsList;
    }

    private void handleIntent(Intent intent) {

        if ("apply_theme".equals(intent.getAction())) {
            applyEmergencyTheme();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_log);

        setupToolbar(R.id.activity_log_app_bar, R.string.activity_log);

        applyEmergencyTheme();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };

        // Must come before setupViews, which hands the grouped list to the adapter.
        groupActivities();

        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration pairs with the unregister in onPause, so theme broadcasts are handled only
        // while the screen is resumed.
        localBroadcastManager.registerReceiver(receiver, createIntentFilter());

        applyEmergencyTheme();
    }
}
