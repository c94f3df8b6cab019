/*
 * Info screen that shows account and app details and offers a contact-support email. onCreate
 * fills the views once. The email and device rows appear only when an email is stored, and a
 * feature flag decides whether the feature row or the tier row is made visible. The support button
 * builds a plain-text email body with the support token, app version, subscription name and device
 * build data, then hands it to an app that handles ACTION_SEND. A local receiver reapplies the
 * emergency theme on "apply_theme" while the screen is resumed.
 */
package com.calsatra.push.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.TypefaceLoader;
import com.calsatra.push.inspection.AnalyticsEvent;
import com.calsatra.push.inspection.EventRequest;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

public final class InfoController extends BaseActivity {

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;

    private void handleIntent(Intent intent) {

        if ("apply_theme".equals(intent.getAction())) {
            applyEmergencyTheme();
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.info_app_bar);

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.info));

        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        setupToolbar();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };

        TextView tvTrackerID = findViewById(R.id.tvTrackerID);
        TextView tvEmail = findViewById(R.id.tvEmail);
        TextView tvDeviceID = findViewById(R.id.tvDeviceID);
        TextView tvVersion = findViewById(R.id.tvVersion);
        TextView tvTier = findViewById(R.id.tvTier);
        TextView tvFeature = findViewById(R.id.tvFeature);

        LinearLayout llEmail = findViewById(R.id.llEmail);
        LinearLayout llDeviceID = findViewById(R.id.llDeviceID);
        LinearLayout llTier = findViewById(R.id.llTier);
        LinearLayout llFeature = findViewById(R.id.llFeature);
        // Only one of the two rows is made visible here; the other keeps whatever visibility the
        // layout gives it.
        if (FeatureFlags.INSTANCE.isAppFeaturesEnabled()) {
            llFeature.setVisibility(View.VISIBLE);
        } else {
            llTier.setVisibility(View.VISIBLE);
        }

        // Read once in onCreate and captured by the click handler, so the email body and the
        // version text show the same value.
        String version = AppUtils2.getAppVersionName();
        Button contactButton = findViewById(R.id.btnContactSupport);
        contactButton.setTypeface(TypefaceLoader.getRegularTypeface());

        contactButton.setOnClickListener(view -> {
            /* Analytics */
            new EventRequest(AnalyticsEvent.InitiatedContactSupport).send();

            // OPEN EMAIL APP
            String[] addresses = new String[]{"support@helpdesk.example"};
            String subject = "SMART24 Support Enquiry";
            String message = "******SMART24 Information******\n\n";
            message = message + "Tracker ID : " + Smart24.getSupportToken() + "\n";
            message = message + "Version : " + version + "\n";
            message = message + "Tier : " + AppUtils2.getSubscriptionName() + "\n";

            message = message + "\n";
            message = message + "******Phone Information******\n\n";
            message = message + "Manufacturer : " + Build.MANUFACTURER + "\n";
            message = message + "Model : " + Build.MODEL + "\n";
            message = message + "Android SDK Ver : " + Build.VERSION.SDK_INT;

            // The message/rfc822 type limits the candidates to activities whose intent filters
            // accept that MIME type.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.setType("message/rfc822");

            // Without this catch, tapping on a device with no matching app would crash the screen;
            // instead the tap does nothing.
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles the email intent; nothing to open.
            }
        });

        BaseActivity.Companion.getSharedPreferenceManager().getStringValue("twilio_number", "+15555550100");

        // With no stored email, the tracker field shows the device ID and the email and device
        // rows keep their layout visibility. Otherwise the tracker ID and the device ID go to
        // separate fields.
        if (AppUtils.helper.getEmail().length() == 0) {
            tvTrackerID.setText(AppUtils.helper.getDeviceId());
        } else {

            llEmail.setVisibility(View.VISIBLE);
            llDeviceID.setVisibility(View.VISIBLE);

            tvEmail.setText(AppUtils.helper.getEmail());
            tvTrackerID.setText(AppUtils.helper.getTrackerId());
            tvDeviceID.setText(AppUtils.helper.getDeviceId());
        }

        if ("release".equalsIgnoreCase("debug")) {

            tvVersion.setText(String.format("%s Build No. %s", version, AppUtils2.getAppVersionCode(this)));
        } else {

            tvVersion.setText(version);
        }

        // Both fields are filled, even though only one of their rows was made visible above.
        tvTier.setText(AppUtils2.getSubscriptionName());
        tvFeature.setText(AppUtils2.getFeatureDescriptions(this));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so theme broadcasts reach this screen only
        // while it is resumed.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("apply_theme");
        return filter;
    }

    @Override
    protected void onResume() {

        applyEmergencyTheme();

        localBroadcastManager.registerReceiver(receiver, createIntentFilter());

        super.onResume();
    }
}
