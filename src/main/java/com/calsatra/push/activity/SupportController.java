/*
 * Runs the support screen, whose three buttons open an introduction, a help centre and a privacy
 * policy, each sending an analytics event first. While the screen is resumed it listens on a local
 * broadcast for the "apply_theme" action and reapplies the emergency theme when that arrives. It
 * also reapplies the theme on every resume. The receiver is created in onCreate, registered in
 * onResume and unregistered in onPause, so it is registered only between those two calls.
 */
package com.calsatra.push.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calsatra.push.R;
import com.calsatra.push.inspection.AnalyticsEvent;
import com.calsatra.push.inspection.EventRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.jvm.internal.Intrinsics;

import zendesk.configurations.Configuration;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;

public final class SupportController extends BaseActivity {
    /**
     * In-process broadcast channel, whose broadcasts are not delivered outside the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    private android.content.BroadcastReceiver receiver;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupToolbar();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Hands every received intent through onReceiveIntent to handleIntent, which ignores any
        // action other than apply_theme.
        receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                onReceiveIntent(SupportController.this, intent);
            }


        };

        // Each listener delegates to a static handler that takes the activity as an explicit
        // argument.
        final android.view.View.OnClickListener onIntroductionClickedListener = v -> onIntroductionClicked(SupportController.this, v);
        final android.view.View.OnClickListener onHelpCentreClickedListener = v -> onHelpCentreClicked(SupportController.this, v);
        final android.view.View.OnClickListener onPrivacyPolicyClickedListener = v -> onPrivacyPolicyClicked(SupportController.this, v);

        Button welcomePageBtn = findViewById(R.id.btnIntroduction);
        welcomePageBtn.setOnClickListener( onIntroductionClickedListener );

        Button helpCentreBtn = findViewById(R.id.btnHelpCentre);
        helpCentreBtn.setOnClickListener( onHelpCentreClickedListener );

        Button privacyPolicyBtn = findViewById(R.id.btnPrivacyPolicy);
        privacyPolicyBtn.setOnClickListener( onPrivacyPolicyClickedListener );

    }

    /**
     * Entry point used by the receiver; it only passes the intent on to handleIntent.
     */
    public static void onReceiveIntent(final SupportController self, final Intent intent) {
        self.handleIntent(intent);
    }

    /**
     * Sends the ViewedIntroduction event, then starts OnBoardingMainController with origin set to
     * SupportController and the intro flag set to true.
     */
    private static void onIntroductionClicked(
            final SupportController self,
            final android.view.View view) {
        final Intent intent = new Intent(self, OnBoardingMainController.class);
        intent.putExtra("origin", "SupportController");

        new EventRequest(AnalyticsEvent.ViewedIntroduction, null, null, 6, null).send();

        final Bundle bundle = new Bundle();
        bundle.putBoolean("intro", true);

        // putExtras merges the bundle into the intent, so origin and intro arrive together.
        intent.putExtras(bundle);
        self.startActivity(intent);
    }

    /**
     * Sends ViewedHelpCenter, then opens the help centre limited to one article category with the
     * contact-us button hidden. The article configuration passed to show hides the same button on
     * article pages opened from there.
     */
    private static void onHelpCentreClicked(
            final SupportController self,
            final android.view.View view) {
        new EventRequest(AnalyticsEvent.ViewedHelpCenter, null, null, 6, null).send();

        final Configuration config = ViewArticleActivity
                .builder()
                .withContactUsButtonVisible(false)
                .config();

        HelpCenterActivity.builder()
                .withArticlesForCategoryIds(200947175L)
                .withContactUsButtonVisible(false)
                .show(self, config);
    }

    private static void onPrivacyPolicyClicked(
            final SupportController self,
            final android.view.View view) {
        new EventRequest(AnalyticsEvent.ViewedPrivacyPolicy, null, null, 6, null).send();
        self.startActivity(new Intent(self, com.calsatra.push.activity.PrivacyController.class));
    }

    /**
     * Titles the toolbar with the support string and turns on the home and up affordances. Each
     * action bar call is skipped if no action bar is present.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.help_app_bar);
        final TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.support));
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    private void handleIntent(Intent intent) {
        String themeParam = "apply_theme";
        if (Intrinsics.areEqual(intent.getAction(), themeParam)) {
            applyEmergencyTheme();

        }
    }

    /**
     * Matches only apply_theme, the same action handleIntent checks, so the two strings must
     * change together.
     */
    private IntentFilter createThemeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("apply_theme");
        return filter;
    }


    @Override
    protected void onResume() {
        // The receiver is not registered while the screen is paused, so applying the theme here
        // picks up any change broadcast during that time.
        applyEmergencyTheme();

        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, createThemeFilter());
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, since each resume registers the receiver again.
        super.onPause();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }
}
