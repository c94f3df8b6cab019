/*
 * Settings screen for messaging. It offers deleting all stored messages behind a confirmation
 * dialog and opens the SMS fallback setup, and it shows or hides each section from feature flags.
 * onCreate builds the toolbar, creates the theme receiver and wires the views. onResume applies
 * the emergency theme and registers the receiver, and onPause unregisters it. The dialog is kept
 * in a field so onDestroy can dismiss it if it is still open.
 */
package com.calsatra.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.TypefaceLoader;
import com.calsatra.push.inspection.AnalyticsEvent;
import com.calsatra.push.inspection.EventRequest;
import com.calsatra.push.inspection.FeatureFlags;

import com.afollestad.materialdialogs.MaterialDialog;

public final class CommunicationController extends BaseActivity {

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;

    private void handleIntent(Intent intent) {

        if ("apply_theme".equals(intent.getAction())) {
            applyEmergencyTheme();
        }
    }

    /**
     * Builds its own toolbar with a bold title and up navigation; the action bar is null-checked
     * before the home button is enabled.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.comms_app_bar);

        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setTypeface(TypefaceLoader.getBoldTypeface());
        title.setText(getString(R.string.communication));

        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Set by showDeleteDialog and cleared in onDestroy; each tap on the clear button assigns a
     * newly built dialog here.
     */
    private MaterialDialog dialog = null;

    /**
     * Sends the initiated-delete event on every open, before the user decides. Only the positive
     * button clears the messages in the database, resets the stored "unread_count" to 0, sends the
     * deleted event and shows a toast; the negative button does nothing.
     */
    private void showDeleteDialog() {

        /* Analytics */
        new EventRequest(AnalyticsEvent.InitiatedDeleteAllMessages).send();

        /* Dialog */
        dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.delete_all_messages))
                .content(getString(R.string.are_you_sure_you_want_to_delete_all_message))
                .positiveText(getString(R.string.yes))
                .positiveColor(ContextCompat.getColor(this, R.color.colorNormal))
                .negativeText(getString(R.string.no))
                .negativeColor(ContextCompat.getColor(this, R.color.colorGray))
                .onNegative((shown, which) -> {
                    /* Do Nothing */
                })
                .onPositive((shown, which) -> {
                    // Clear persisted geofence items
                    Smart24.getDatabase().clearMessages();

                    // Clear the footer unread text
                    BaseActivity.Companion.getSharedPreferenceManager().setIntValue("unread_count", 0);

                    /* Analytics */
                    new EventRequest(AnalyticsEvent.DeletedAllMessages).send();

                    // Show clearance notification
                    Toast.makeText(
                            CommunicationController.this,
                            "All messages have been deleted",
                            Toast.LENGTH_SHORT
                    ).show();
                })
                .build();

        // Back and touches outside cannot close the dialog, so the user must pick yes or no.
        if (dialog != null) {
            dialog.setCancelable(false);
        }
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
        if (dialog != null) {
            dialog.show();
        }
    }

    private void setupViews() {

        // CLEAR MESSAGES BUTTON
        Button clearButton = findViewById(R.id.btnClearMessages);
        clearButton.setTypeface(TypefaceLoader.getRegularTypeface());
        clearButton.setOnClickListener(view -> showDeleteDialog());

        // Verify number
        TextView tvSMSNumber = findViewById(R.id.tvSMSNumber);
        RelativeLayout rlSMSSetup = findViewById(R.id.rlSMSSetup);
        LinearLayout layoutSMSFallback = findViewById(R.id.layoutSMSFallback);
        LinearLayout layoutDeleteMessages = findViewById(R.id.layoutDeleteMessages);

        // Change Text if Number was already added.
        BaseActivity.Companion companion = BaseActivity.Companion;
        // The stored number replaces the layout's text only when it is marked verified and is
        // non-empty; otherwise the default text stays.
        if (companion.getSharedPreferenceManager().getBooleanValue("sms_num_verified", false)) {
            CharSequence tmp = companion.getSharedPreferenceManager().getStringValue("sms_number", "");
            if (tmp.length() > 0)
                tvSMSNumber.setText(companion.getSharedPreferenceManager().getStringValue("sms_number", ""));
        }

        // Sends the setup analytics event, then opens SMS setup with a "title" extra that holds
        // the verify-number string.
        rlSMSSetup.setOnClickListener(view -> {
            /* Analytics */
            new EventRequest(AnalyticsEvent.InitiatedSMSFallbackSetup).send();

            Intent intent = new Intent(this, SMSSetupController.class);
            intent.putExtra("title", getString(R.string.verify_number));
            startActivity(intent);
        });

        // Each section's visibility is set both ways from its flag, so the layout's default
        // visibility does not matter.
        if (FeatureFlags.INSTANCE.isMessagingEnabled()) {
            layoutDeleteMessages.setVisibility(View.VISIBLE);
        } else {
            layoutDeleteMessages.setVisibility(View.GONE);
        }

        if (FeatureFlags.INSTANCE.isSmsFallbackEnabled()) {
            layoutSMSFallback.setVisibility(View.VISIBLE);
        } else {
            layoutSMSFallback.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comms);

        setupToolbar();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog from outliving the activity; setting the field to null
        // drops the reference.
        if (dialog != null) {

            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        localBroadcastManager.unregisterReceiver(receiver);
    }

    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("apply_theme");
        return filter;
    }

    @Override
    protected void onResume() {
        // The theme is applied and the receiver registered before super.onResume, while onPause
        // calls super first.
        applyEmergencyTheme();

        localBroadcastManager.registerReceiver(receiver, createIntentFilter());

        super.onResume();
    }
}
