/*
 * Lists stored inspections grouped under integer keys, with a placeholder when there are none.
 * Each load asks the database for the keyed map, wraps every entry in a PagedItems in map order
 * and sets a fresh HistoryAdapter. The list reloads in onCreate, on an "update_history" local
 * broadcast, and when a result comes back for request code 10. An "apply_theme" broadcast
 * reapplies the emergency theme, and the receiver is live only between onResume and onPause.
 */
package com.calsatra.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.HistoryAdapter;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.TypefaceLoader;
import com.calsatra.push.inspection.Inspection;
import com.calsatra.push.inspection.PagedItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HistoryController extends BaseActivity {

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.history_app_bar);

        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setTypeface(TypefaceLoader.getBoldTypeface());
        title.setText(R.string.history);

        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void handleIntent(Intent intent) {

        String action = intent.getAction();
        if ("apply_theme".equals(action)) {
            applyEmergencyTheme();
        } else if ("update_history".equals(action)) {
            refreshHistory();
        }
    }

    public final void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result code for request code 10, including a cancel, triggers a reload; other
        // request codes are ignored.
        if (requestCode == 10) {

            refreshHistory();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspection_history);

        setupToolbar();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };

        // Sets the layout manager once, so later calls to showHistory only swap adapters.
        setupRecyclerView();

        showHistory(Smart24.getDatabase().getInspectionsByStatus());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(receiver);
    }

    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("apply_theme");
        // Without "update_history" in this filter, the refresh branch in handleIntent would never
        // be reached.
        filter.addAction("update_history");
        return filter;
    }

    @Override
    protected void onResume() {

        if (localBroadcastManager != null)
            localBroadcastManager.registerReceiver(receiver, createIntentFilter());

        applyEmergencyTheme();

        super.onResume();
    }

    /**
     * Queries the database again each time instead of reusing the previous map, so the list
     * follows the current stored data.
     */
    public final void refreshHistory() {

        showHistory(Smart24.getDatabase().getInspectionsByStatus());
    }

    private void setupRecyclerView() {

        ((RecyclerView) findViewById(R.id.rv_history)).setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ((RecyclerView) findViewById(R.id.rv_history)).setLayoutManager(layoutManager);
    }

    private void showHistory(LinkedHashMap<Integer, ArrayList<Inspection>> history) {

        // An empty map hides the list but leaves any earlier adapter attached to it.
        if (history.isEmpty()) {
            ((TextView) findViewById(R.id.tvNoHistory)).setVisibility(View.VISIBLE);
            ((RecyclerView) findViewById(R.id.rv_history)).setVisibility(View.GONE);
        } else {
            ((RecyclerView) findViewById(R.id.rv_history)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvNoHistory)).setVisibility(View.GONE);

            ArrayList<PagedItems> items = new ArrayList<>();
            // LinkedHashMap iterates in insertion order, so the order in which the database fills
            // the map becomes the section order.
            for (Map.Entry<Integer, ArrayList<Inspection>> entry : history.entrySet()) {
                items.add(new PagedItems(entry.getKey().intValue(), entry.getValue()));
            }

            // A new adapter is built on every refresh instead of updating the old one.
            HistoryAdapter adapter = new HistoryAdapter(this, items);
            RecyclerView recyclerView = findViewById(R.id.rv_history);
            recyclerView.setAdapter(adapter);
        }
    }
}
