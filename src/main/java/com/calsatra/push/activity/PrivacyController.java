/*
 * Shows the privacy policy page in a WebView under a toolbar with an up arrow. While the screen is
 * resumed, a LocalBroadcastManager receiver listens for "apply_theme" broadcasts and reapplies the
 * emergency theme through handleReceivedIntent. The receiver is registered in onResume and
 * unregistered in onPause, so onCreate must have created it before either runs. Links followed in
 * the page load inside the same WebView, and Back steps through that history before leaving the
 * screen.
 */
package com.calsatra.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.R;

import kotlin.jvm.internal.Intrinsics;

public final class PrivacyController extends BaseActivity {
    private WebView webView;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;

    /**
     * Static bridge that lets the anonymous receiver reach the private handler.
     */
    public static final void dispatchReceivedIntent(PrivacyController privacyController, Intent intent) {
        privacyController.handleReceivedIntent(intent);
    }

    private final IntentFilter createReceiverFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("apply_theme");
        return intentFilter;
    }

    /**
     * Any other action is ignored, although the filter from createReceiverFilter only lets
     * "apply_theme" through.
     */
    private final void handleReceivedIntent(Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "apply_theme")) {
            applyEmergencyTheme();
        }
    }

    /**
     * The title goes into the toolbar's own TextView instead of the action bar title. The action
     * bar exists only after setSupportActionBar, so that call must come before getSupportActionBar
     * or checkNotNull throws.
     */
    private final void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.privacy_policy_app_bar);
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText(getString(R.string.privacy_policy_c));
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_privacy_policy);
        setupToolbar();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Kept in a field because unregisterReceiver in onPause needs the same instance that
        // onResume registered.
        receiver = new BroadcastReceiver() { 
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                PrivacyController.dispatchReceivedIntent(PrivacyController.this, intent);
            }
        };
        webView = (WebView) findViewById(R.id.wvPrivacyPolicy);
        Intrinsics.checkNotNull(webView);
        // The client keeps link navigation inside this WebView and swaps a failed page for a blank
        // one.
        webView.setWebViewClient(new PrivacyWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("https://www.policy-host.example/privacy/");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Back first walks the WebView history and only leaves the screen when there is no page to
        // return to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intrinsics.checkNotNull(webView);
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops theme broadcasts from reaching the screen while it is not in the foreground. If
     * receiver is still null, the exception is thrown before anything is unregistered.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager manager = broadcastManager;
        Intrinsics.checkNotNull(manager);
        BroadcastReceiver broadcastReceiver = receiver;
        if (broadcastReceiver == null) {
            Intrinsics.throwUninitializedPropertyAccessException("receiver");
            throw null;
        }
        manager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        // Applying the current theme directly covers any "apply_theme" broadcast sent while the
        // screen was paused and not registered.
        applyEmergencyTheme();
        LocalBroadcastManager manager = broadcastManager;
        Intrinsics.checkNotNull(manager);
        BroadcastReceiver broadcastReceiver = receiver;
        if (broadcastReceiver == null) {
            Intrinsics.throwUninitializedPropertyAccessException("receiver");
            throw null;
        }
        manager.registerReceiver(broadcastReceiver, createReceiverFilter());
        super.onResume();
    }
    private final class PrivacyWebViewClient extends WebViewClient {
        public PrivacyWebViewClient() {
            super();
            Intrinsics.checkNotNullParameter(PrivacyController.this, "this$0");
        }

        /**
         * After the default handling, about:blank replaces the error content for the failing URL.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Intrinsics.checkNotNullParameter(webView, "view");
            Intrinsics.checkNotNullParameter(description, "description");
            Intrinsics.checkNotNullParameter(failingUrl, "failingUrl");
            super.onReceivedError(webView, errorCode, description, failingUrl);
            webView.loadUrl("about:blank");
        }

        /**
         * Loading the URL here and returning true opens every followed link in this WebView, which
         * adds it to the history that onKeyDown walks back through.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Intrinsics.checkNotNullParameter(webView, "view");
            Intrinsics.checkNotNullParameter(url, "url");
            webView.loadUrl(url);
            return true;
        }
    }
}
