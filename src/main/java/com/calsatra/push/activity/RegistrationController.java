/*
 * The registration screen either steps aside or shows the form. A device that is already
 * registered, and was not deactivated, starts a refresh of its tracker info and goes straight to
 * HomeController. A deactivated device is marked unregistered and sees the form with a notice. A
 * submit sends either the email and emailed token or the email, enterprise key and names, and
 * every reply goes through onRegistrationResult. That method saves and opens home, asks for
 * confirmation and resubmits with confirmRegister set, or shows a dialog; the last dialog shown is
 * kept in one field so onDestroy can dismiss it.
 */
package com.calsatra.push.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calsatra.push.AppPrefs;
import com.calsatra.push.R;
import com.calsatra.push.TypefaceLoader;
import com.calsatra.push.api.AuthenticationApi;
import com.calsatra.push.api.EnterpriseRegistrationApi;
import com.calsatra.push.api.RegistrationApi;
import com.calsatra.push.api.TokenResendRequests;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.TrackerResponseHandler;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * The launcher: the registration form. A registered device goes on to HomeController, after its
 * tracker info is refreshed; an unread introduction opens the onboarding pages over the form.
 * The form registers with an email and the token the server emailed, or for an enterprise with
 * its key and the user's name; the reply's tracker info is saved, and HomeController then shows
 * the permission pages. Started with "deactive" = 1 after the server deactivated the device, and
 * "enterprise" for the form to show.
 */
public class RegistrationController extends AppCompatActivity {
    /**
     * Sent as the "origin" extra, so the onboarding pages know which screen opened them.
     */
    private static final String ORIGIN = "RegistrationController";

    /**
     * Which form is shown: taken from the "enterprise" extra, else from the saved "enterprise"
     * preference, and flipped by the switch button.
     */
    private boolean enterprise;
    private EditText etEmail;
    private EditText etToken;
    private EditText etEnterpriseKey;
    private EditText etFirstName;
    private EditText etLastName;
    private LinearLayout layoutEnterprise;
    private Button btnResendToken;
    private Button btnEnterprise;
    private ProgressBar progressBar;
    /**
     * The last dialog shown, either a message or the 428 confirmation; each new one replaces it,
     * and onDestroy dismisses it so it does not outlive the window.
     */
    private MaterialDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs prefs = AppPrefs.getInstance();
        // Only the value 1 counts; a launch without the extra reads 0.
        boolean deactivated = getIntent().getIntExtra("deactive", 0) == 1;
        // The extra wins over the preference, so a normal launch shows the form the device last
        // registered with.
        enterprise = getIntent().getBooleanExtra("enterprise", prefs.getBoolean("enterprise", false));

        // Checked first, so a deactivated device clears its flag and always gets the form instead
        // of taking the registered branch.
        if (deactivated) {
            prefs.putBoolean("registered", false);
        } else if (AppUtils2.isRegistered()) {
            // The refresh is started and home opened without waiting for its result here; the
            // return skips setContentView, so the view fields stay null for this instance.
            authenticateDevice();
            openHome();
            return;
        }

        setContentView(R.layout.activity_registration);
        setupToolbar();
        etEmail = findViewById(R.id.etEmail);
        etToken = findViewById(R.id.etToken);
        etEnterpriseKey = findViewById(R.id.etEnterpriseKey);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        layoutEnterprise = findViewById(R.id.layoutEnterprise);
        btnResendToken = findViewById(R.id.btnResendToken);
        btnEnterprise = findViewById(R.id.btnEnterprise);
        progressBar = findViewById(R.id.registrationProgress);
        etEmail.setText(AppUtils.helper.getEmail());
        // Must run after the views are found, because it sets their visibility.
        showForm();

        // A first submit passes false; only the 428 confirmation resubmits with true.
        findViewById(R.id.btnRegister).setOnClickListener(view -> register(false));
        btnResendToken.setOnClickListener(view -> resendToken());
        btnEnterprise.setOnClickListener(view -> {
            // Toggling only changes which fields are visible; text already typed stays in the
            // hidden fields.
            enterprise = !enterprise;
            showForm();
        });

        // The deactivation notice and the introduction are exclusive, so a deactivated device does
        // not see the onboarding pages from here.
        if (deactivated) {
            showMessage(getString(R.string.app_name), getString(R.string.device_deactivated));
        } else if (!AppUtils.helper.isOnboardingPagesRead()) {
            // The introduction comes first; its last page brings the user back to this form.
            Intent intent = new Intent(this, OnBoardingMainController.class);
            intent.putExtra("origin", ORIGIN);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the new extras, but onCreate does not run again, so "deactive"
        // and "enterprise" in this intent do not change the shown form.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.registration_app_bar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setTypeface(TypefaceLoader.getBoldTypeface());
        title.setText(getString(R.string.registration));
        setSupportActionBar(toolbar);
    }

    /** The enterprise form asks for the key and a name instead of the emailed token. */
    private void showForm() {
        // The token form shows the token field and the resend button, the enterprise form shows
        // the key and name fields, and the switch button names the form a tap would show.
        etToken.setVisibility(enterprise ? View.GONE : View.VISIBLE);
        btnResendToken.setVisibility(enterprise ? View.GONE : View.VISIBLE);
        layoutEnterprise.setVisibility(enterprise ? View.VISIBLE : View.GONE);
        btnEnterprise.setText(enterprise ? R.string.register_with_token : R.string.enterprise_registration);
    }

    /**
     * Refreshes the stored tracker info of a registered device. A 428 or 422 answer means the
     * server deactivated it, which clears it and restarts into this form.
     */
    private static void authenticateDevice() {
        AuthenticationApi.Companion.authenticateDevice((data, success, deactivated) -> {
            // A deactivation answer takes precedence over success; on failure without deactivation
            // nothing changes.
            if (deactivated) {
                SyncManager.INSTANCE.deactivateAndRestart();
            } else if (success) {
                TrackerResponseHandler.companion.saveTrackerInfo(data);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * An empty email, key or token stops with a toast before any request is made, and the progress
     * bar appears only after a request has been sent.
     */
    private void register(boolean confirmRegister) {
        final String email = etEmail.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.please_enter_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured now so the reply is stored with the form that was submitted, even if the user
        // toggles the form while the request is out.
        final boolean enterpriseForm = enterprise;
        Function4<JSONObject, String, Integer, Integer, Unit> handler = (data, error, retryAfter, statusCode) -> {
            onRegistrationResult(email, enterpriseForm, data, error, retryAfter, statusCode);
            return Unit.INSTANCE;
        };
        if (enterpriseForm) {
            String key = etEnterpriseKey.getText().toString().trim();
            if (key.isEmpty()) {
                Toast.makeText(this, R.string.please_enter_enterprise_key, Toast.LENGTH_SHORT).show();
                return;
            }
            // The names are sent trimmed and may be empty; only the key is required.
            EnterpriseRegistrationApi.Companion.register(email, key, etFirstName.getText().toString().trim(),
                    etLastName.getText().toString().trim(), confirmRegister, handler);
        } else {
            String token = etToken.getText().toString().trim();
            if (token.isEmpty()) {
                Toast.makeText(this, R.string.please_enter_token, Toast.LENGTH_SHORT).show();
                return;
            }
            RegistrationApi.Companion.register(email, token, confirmRegister, handler);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A reply without a status code carries the tracker info; 428 asks to confirm moving the
     * registration to this device, and 429 to wait the seconds given.
     */
    private void onRegistrationResult(String email, boolean enterpriseForm, JSONObject data, String error,
                                      Integer retryAfter, Integer statusCode) {
        progressBar.setVisibility(View.GONE);
        // Success needs both a null status code and saveTrackerInfo returning true; a null status
        // with data that cannot be saved falls through to the generic failure message.
        if (statusCode == null && TrackerResponseHandler.companion.saveTrackerInfo(data)) {
            AppPrefs prefs = AppPrefs.getInstance();
            AppUtils.helper.setEmail(email);
            // Saved so the next launch without an "enterprise" extra opens this same form.
            prefs.putBoolean("enterprise", enterpriseForm);
            prefs.putBoolean("registered", true);
            openHome();
        } else if (statusCode != null && statusCode == 428) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.registration))
                    .content(getString(R.string.already_registered))
                    .positiveText(getString(R.string.yes))
                    .negativeText(getString(R.string.no))
                    .onPositive((shown, which) -> register(true))
                    .build();
            dialog.show();
        } else if (statusCode != null && statusCode == 429 && retryAfter != null) {
            showMessage(getString(R.string.registration_failed), getString(R.string.retry_after_seconds, retryAfter));
        } else {
            showMessage(getString(R.string.registration_failed),
                    error == null || error.isEmpty() ? getString(R.string.please_try_again) : error);
        }
    }

    private void resendToken() {
        String email = etEmail.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.please_enter_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // No progress bar here; a positive retryAfter, for example 30, shows the wait message with
        // 30, and anything else shows the server's message.
        TokenResendRequests.Companion.requestTokenResend(email, (success, message, retryAfter) -> {
            if (retryAfter != null && retryAfter > 0) {
                showMessage(getString(R.string.resend_token), getString(R.string.retry_after_seconds, retryAfter));
            } else {
                showMessage(getString(R.string.resend_token), message);
            }
            return Unit.INSTANCE;
        });
    }

    private void showMessage(String title, String message) {
        // A reply can arrive after the screen was closed, when it has no window to show a dialog on.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dialog = new MaterialDialog.Builder(this)
                .title(title)
                .content(message == null ? "" : message)
                .positiveText(getString(R.string.ok))
                .build();
        dialog.show();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeController.class));
        // Finishing removes the form from the back stack, so Back from home does not return to it.
        finish();
    }
}
