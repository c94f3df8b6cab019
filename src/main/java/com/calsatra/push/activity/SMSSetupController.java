/*
 * Runs a two-step SMS setup. In verify-number mode the user picks a country, which fills in its
 * dial code, and types a number; startVerification sends it, and on success a dialog opens a new
 * instance of this screen in authorization mode. There authorizeNumber sends the entered code, and
 * on success the number and the returned text number are saved in AppPrefs before a dialog sends
 * the user home. The mode comes from a "title" string, and the Verify button's label decides which
 * request a click sends. An "apply_theme" local broadcast, received only while resumed, recolors
 * the bars for emergency mode.
 */
package com.calsatra.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.TypefaceLoader;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.api.SmsAuthRequests;
import com.calsatra.push.api.SmsVerificationRequests;
import com.calsatra.push.inspection.AnalyticsEvent;
import com.calsatra.push.inspection.CountryCodes;
import com.calsatra.push.inspection.EventRequest;
import com.calsatra.push.utils.AppUtils2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class SMSSetupController extends AppCompatActivity {
    /**
     * Shared instance used by onResume to build the receiver's IntentFilter.
     */
    public static final Companion companion = new Companion(null);
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    /**
     * Screen mode string read in onCreate; onBackPressed compares it with verify_number.
     */
    private String title;

    private final void setupToolbar(String toolbarTitle) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.sms_ver_app_bar);
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setTypeface(TypefaceLoader.getBoldTypeface());
        textView.setText(toolbarTitle);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shown after authorization succeeds. The dialog cannot be cancelled by back or an outside
     * touch, so OK, which goes home, is the only way to close it.
     */
    private final void showHomeRedirectDialog(String message) {
        // Built on Smart24.currentActivity rather than on this activity, so it appears on whatever
        // activity that field holds.
        MaterialDialog dialog = new MaterialDialog.Builder(Smart24.currentActivity)
                .title("ALERTAPP")
                .content(message)
                .positiveText(R.string.ok)
                .onPositive((source, action) -> {
                    goToHome(source, action);
                })
                .positiveColor(ContextCompat.getColor(Smart24.getAppContext(), R.color.colorGray))
                .build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static final void goToHome(MaterialDialog dialog, DialogAction action) {
        Intrinsics.checkNotNullParameter(dialog, "$noName_0");
        Intrinsics.checkNotNullParameter(action, "$noName_1");
        Intent intent = new Intent(Smart24.currentActivity, HomeController.class);
        // CLEAR_TASK clears the back stack so back from home cannot return here, and NEW_TASK is
        // required when starting from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Smart24.getAppContext().startActivity(intent);
    }

    /**
     * Shown after number verification succeeds. It cannot be cancelled, and OK starts the
     * authorization step.
     */
    private final void showRetryDialog(String message) {
        MaterialDialog dialog = new MaterialDialog.Builder(Smart24.currentActivity)
                .title("ALERTAPP")
                .content(message)
                .positiveText(R.string.ok)
                .onPositive((source, action) -> {
                    openSetupScreen(source, action);
                })
                .positiveColor(ContextCompat.getColor(Smart24.getAppContext(), R.color.colorGray))
                .build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The new instance reads "title" from its extras in onCreate, and the authorization string
     * switches it to code entry with an Authorize button.
     */
    private static final void openSetupScreen(MaterialDialog dialog, DialogAction action) {
        Intrinsics.checkNotNullParameter(dialog, "$noName_0");
        Intrinsics.checkNotNullParameter(action, "$noName_1");
        Intent intent = new Intent(Smart24.getAppContext(), SMSSetupController.class);
        // Required when starting from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", Smart24.getAppContext().getString(R.string.authorization));
        Smart24.getAppContext().startActivity(intent);
    }

    /**
     * Plain message dialog for failures. Its OK handler adds no work of its own.
     */
    private final void showDialogWithTitle(String dialogTitle, String message) {
        MaterialDialog dialog = new MaterialDialog.Builder(Smart24.currentActivity)
                .title(dialogTitle)
                .content(message)
                .positiveText(R.string.ok)
                .onPositive((source, action) -> {
                    dismissDialog(source, action);
                })
                .positiveColor(ContextCompat.getColor(Smart24.getAppContext(), R.color.colorGray))
                .build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static final void dismissDialog(MaterialDialog dialog, DialogAction action) {
        Intrinsics.checkNotNullParameter(dialog, "$noName_0");
        Intrinsics.checkNotNullParameter(action, "$noName_1");
    }

    /**
     * Sends the number with the network country and carrier. FLAG_NOT_TOUCHABLE: touches
     * stay blocked until the callback clears it, so the button cannot fire a second request
     * meanwhile.
     */
    private final void startVerification(String phoneNumber) {
        // Both values must be non-null, or checkNotNullExpressionValue throws before any request
        // is sent.
        String networkCountryIso = AppUtils2.getNetworkCountryIso();
        String carrierName = AppUtils2.getCarrierName();
        Intrinsics.checkNotNullExpressionValue(networkCountryIso, "countryCode");
        Intrinsics.checkNotNullExpressionValue(carrierName, "carrierName");
        SmsVerificationRequests.Companion.submitSmsVerification(phoneNumber, networkCountryIso, carrierName, new VerifyNumberCallback());
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    /**
     * Receives (success, data, requiresRestart) from the verification request. invoke casts and
     * unboxes the three arguments and forwards them to handleVerifyResult.
     */
    final class VerifyNumberCallback extends Lambda implements Function3 {
        VerifyNumberCallback() {
            super(3);
        }

        public final Unit handleVerifyResult(boolean success, JSONObject data, boolean requiresRestart) {
            // A restart request returns at once, before the progress bar is hidden and touches are
            // unblocked.
            if (requiresRestart) {
                SyncManager.INSTANCE.deactivateAndRestart();
                return null;
            }
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            String message = "";

            // A missing "message" key or a null data yields an empty message, not an error.
            try {
                if (data != null) {
                    message = data.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                message = "";
            }

            // On success the server message goes to the retry dialog, whose OK opens the
            // authorization step. On failure the phone field is cleared, so a new number has to be
            // typed.
            if (success) {
                SMSSetupController controller = SMSSetupController.this;
                Intrinsics.checkNotNullExpressionValue(message, "message");
                showRetryFromController(controller, message);
            } else {
                SMSSetupController controller = SMSSetupController.this;
                String failTitle = Smart24.getAppContext().getString(R.string.sms_verification_fail);
                Intrinsics.checkNotNullExpressionValue(failTitle, "getAppContext().getString(R.string.sms_verification_fail)");
                Intrinsics.checkNotNullExpressionValue(message, "message");
                showDialogFromController(controller, failTitle, message);
                ((EditText) findViewById(R.id.etPhoneNumber)).setText("");
            }

            return null;
        }

        @Override
        public Object invoke(Object success, Object data, Object requiresRestart) {
            return handleVerifyResult((Boolean) success, (JSONObject) data, (Boolean) requiresRestart);
        }
    }
    /**
     * Static bridges that let the inner callbacks and the receiver reach the private dialog and
     * intent-handling methods.
     */
    public static final void dispatchReceivedIntent(SMSSetupController controller, Intent intent) {
        controller.handleReceivedIntent(intent);
    }

    public static final void showVerifiedThenHome(SMSSetupController controller, String message) {
        controller.showHomeRedirectDialog(message);
    }

    public static final void showRetryFromController(SMSSetupController controller, String message) {
        controller.showRetryDialog(message);
    }

    public static final void showDialogFromController(SMSSetupController controller, String dialogTitle, String message) {
        controller.showDialogWithTitle(dialogTitle, message);
    }

    /**
     * Picks emergency or normal colors for both the status bar and the action bar from
     * Smart24.isEmergencyActive(). It needs the support action bar set up by setupToolbar, or
     * checkNotNull throws.
     */
    private final void applyTheme() {
        boolean emergency = Smart24.isEmergencyActive();
        Window window = getWindow();
        // setStatusBarColor needs this flag to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, emergency ? R.color.colorEmergencyHighlight : R.color.colorPrimaryDark));
        ActionBar supportActionBar = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setBackgroundDrawable(emergency ? new ColorDrawable(ContextCompat.getColor(this, R.color.colorEmergency)) : new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
    }
    /**
     * Same argument order and unboxing as VerifyNumberCallback, for the authorization request.
     */
    final class AuthorizeCallback extends Lambda implements Function3 {
        AuthorizeCallback() {
            super(3);
        }

        public final Unit handleAuthorizeResult(boolean success, JSONObject data, boolean requiresRestart) {
            if (requiresRestart) {
                SyncManager.INSTANCE.deactivateAndRestart();
                return null;
            }
            String message = "";
            String textNumber = "";
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Both keys must be present: if "text_number" is missing, the catch also resets an
            // already read message. For example, {"message":"ok"} ends with both message and
            // textNumber empty. A null data leaves both empty.
            try {
                if (data != null) {
                    String messageValue = data.getString("message");
                    Intrinsics.checkNotNullExpressionValue(messageValue, "data!!.getString(\"message\")");
                    message = messageValue;
                    String textNumberValue = data.getString("text_number");
                    Intrinsics.checkNotNullExpressionValue(textNumberValue, "data.getString(\"text_number\")");
                    textNumber = textNumberValue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                textNumber = "";
                message = "";
            }

            // The number stored before verification becomes the saved SMS number, or an empty
            // string if none was stored, and is marked verified. The returned text number is saved
            // with it before the home dialog and an analytics event.
            if (success) {
                String numberToVerify = AppPrefs.getInstance().getString("sms_number_to_verify", "");
                AppPrefs.getInstance().putString("sms_number", numberToVerify);
                AppPrefs.getInstance().putBoolean("sms_num_verified", true);
                AppPrefs.getInstance().putString("twilio_number", textNumber);
                showVerifiedThenHome(SMSSetupController.this, message);
                new EventRequest(AnalyticsEvent.AuthorizedSMSFallback, null, null, 6, null).send();
            } else {
                // On failure the code field is cleared. The dialog shows the server message, which
                // is empty if either key was missing.
                SMSSetupController controller = SMSSetupController.this;
                String failTitle = Smart24.getAppContext().getString(R.string.sms_authorization_fail);
                Intrinsics.checkNotNullExpressionValue(failTitle, "getAppContext().getString(R.string.sms_authorization_fail)");
                showDialogFromController(controller, failTitle, message);
                ((EditText) findViewById(R.id.etAuthorizationCode)).setText("");
            }

            return null;
        }

        @Override
        public Object invoke(Object success, Object data, Object requiresRestart) {
            return handleAuthorizeResult((Boolean) success, (JSONObject) data, (Boolean) requiresRestart);
        }
    }
    /**
     * Mirrors startVerification: the request is sent, then the progress bar is shown and touches
     * stay blocked until AuthorizeCallback clears the flag.
     */
    private final void authorizeNumber(String authorizationCode) {
        SmsAuthRequests.Companion.submitAuthCode(authorizationCode, new AuthorizeCallback());
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Branches on the button's current label, compared without regard to case. "verify" checks the
     * country code and the phone number, "authorize" checks the code, and any other label does
     * nothing. Each failed check, and a false from Smart24.isPushEnabled(), ends in a short toast
     * with the matching message.
     */
    private static final void onVerifyButtonClicked(SMSSetupController controller, View view) {
        String message;
        Intrinsics.checkNotNullParameter(controller, "this$0");
        if (Smart24.isPushEnabled()) {
            String buttonText = ((Button) controller.findViewById(R.id.btnVerify)).getText().toString();
            String verifyText = controller.getString(R.string.verify);
            if (StringsKt.equals(buttonText, verifyText, true)) {
                if (((EditText) controller.findViewById(R.id.etCountryCode)).getText().length() > 0) {
                    if (((EditText) controller.findViewById(R.id.etPhoneNumber)).getText().length() > 0) {
                        // Joins the dial code and the number with no separator; for example, code
                        // "44" and number "7700" give "447700". The result is stored as
                        // sms_number_to_verify so that AuthorizeCallback can save it later, even
                        // in the new instance opened for authorization.
                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(((EditText) controller.findViewById(R.id.etCountryCode)).getText());
                        sb.append(((EditText) controller.findViewById(R.id.etPhoneNumber)).getText());
                        String phoneNumber = sb.toString();
                        AppPrefs.getInstance().putString("sms_number_to_verify", phoneNumber);
                        controller.startVerification(phoneNumber);
                        return;
                    }
                    message = controller.getString(R.string.please_enter_phone_number);
                } else {
                    message = controller.getString(R.string.please_select_country);
                }
            } else {
                String currentButtonText = ((Button) controller.findViewById(R.id.btnVerify)).getText().toString();
                String authorizeText = controller.getString(R.string.authorize);
                if (!StringsKt.equals(currentButtonText, authorizeText, true)) {
                    return;
                }
                if (((EditText) controller.findViewById(R.id.etAuthorizationCode)).getText().length() > 0) {
                    String authorizationCode = ((EditText) controller.findViewById(R.id.etAuthorizationCode)).getText().toString();
                    controller.authorizeNumber(authorizationCode);
                    return;
                }
                message = controller.getString(R.string.please_enter_authorization_code);
            }
        } else {
            message = controller.getString(R.string.no_internet_connection);
        }
        Toast.makeText(controller, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null action is skipped before the comparison.
     */
    private final void handleReceivedIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && Intrinsics.areEqual(action, "apply_theme")) {
            applyTheme();
        }
    }

    /**
     * Back only works in verify-number mode. On the authorization screen, or with any other title,
     * the press is ignored.
     */
    @Override
    public void onBackPressed() {
        if (StringsKt.equals(title, getString(R.string.verify_number), true)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Bundle source;
        super.onCreate(bundle);
        setContentView(R.layout.activity_number_verify);
        Intent intent = getIntent();
        // Saved state takes precedence over the launching Intent, so a recreated screen keeps the
        // mode written in onSaveInstanceState. Without saved state, the Intent must carry extras
        // or checkNotNull throws.
        if (bundle == null || !bundle.containsKey("title")) {
            source = intent.getExtras();
            Intrinsics.checkNotNull(source);
        } else {
            source = bundle;
        }
        String screenTitle = source.getString("title");
        title = screenTitle;
        setupToolbar(screenTitle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                SMSSetupController.dispatchReceivedIntent(SMSSetupController.this, intent);
            }
        };
        // A title that matches neither string leaves both input groups with the visibility set in
        // the layout file.
        if (StringsKt.equals(screenTitle, getString(R.string.verify_number), true)) {
            findViewById(R.id.phoneNumberLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.countrySpinner).setVisibility(View.VISIBLE);
        } else if (StringsKt.equals(screenTitle, getString(R.string.authorization), true)) {
            ((Button) findViewById(R.id.btnVerify)).setText(R.string.authorize);
            findViewById(R.id.etAuthorizationCode).setVisibility(View.VISIBLE);
        }
        // Default spinner position when the device country is unknown
        int selection = 229;
        String deviceCountry = AppUtils2.getNetworkCountryIso();
        Intrinsics.checkNotNullExpressionValue(deviceCountry, "countryCode");
        // Searches CountryCodes.isoCodes for the network country, ignoring case, and keeps the
        // first matching index. Because that index selects the spinner row, isoCodes must be in
        // the same order as getCountryNames(). An empty country leaves the default.
        if (deviceCountry.length() > 0) {
            for (int i = 0; i < CountryCodes.isoCodes.length; i++) {
                if (StringsKt.equals(CountryCodes.isoCodes[i], deviceCountry, true)) {
                    selection = i;
                    break;
                }
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, 17367043, CountryCodes.getCountryNames());
        arrayAdapter.setDropDownViewResource(17367049);
        ((Spinner) findViewById(R.id.countrySpinner)).setAdapter(arrayAdapter);
        Spinner spinner = (Spinner) findViewById(R.id.countrySpinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Intrinsics.checkNotNullParameter(adapterView, "adapterView");
            }

            // Selecting a row writes the dialCodes entry at the same index into etCountryCode, so
            // dialCodes must line up with the spinner rows too.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Intrinsics.checkNotNullParameter(adapterView, "adapterView");
                ((EditText) findViewById(R.id.etCountryCode)).setText(CountryCodes.dialCodes[position]);
            }
        });
        ((Spinner) findViewById(R.id.countrySpinner)).setSelection(selection);
        // The listener and the preselection above are already in place before the button can be
        // clicked.
        final SMSSetupController controller = this;
        findViewById(R.id.btnVerify).setOnClickListener(view -> onVerifyButtonClicked(controller, view));
    }

    /**
     * Unregisters the receiver that onResume registered, using the same instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager manager = broadcastManager;
        Intrinsics.checkNotNull(manager);
        BroadcastReceiver broadcastReceiver = receiver;
        Intrinsics.checkNotNull(broadcastReceiver);
        manager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Registers for theme broadcasts while in the foreground, then applies the current theme in
     * case it changed while the screen was paused.
     */
    @Override
    protected void onResume() {
        LocalBroadcastManager manager = broadcastManager;
        Intrinsics.checkNotNull(manager);
        BroadcastReceiver broadcastReceiver = receiver;
        Intrinsics.checkNotNull(broadcastReceiver);
        manager.registerReceiver(broadcastReceiver, Companion.getReceiverFilter(companion));
        applyTheme();
        super.onResume();
    }

    /**
     * Derives the mode from the button label instead of the title field: "authorize" maps to the
     * authorization string and any other label to verify_number. onCreate reads this back before
     * it looks at the Intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        bundle.putString("title", StringsKt.equals(((Button) findViewById(R.id.btnVerify)).getText().toString(), getString(R.string.authorize), true) ? getString(R.string.authorization) : getString(R.string.verify_number));
        super.onSaveInstanceState(bundle);
    }

    /**
     * Holds no state; getReceiverFilter builds a new "apply_theme" filter on each call.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static final IntentFilter getReceiverFilter(Companion companion) {
            return companion.createReceiverFilter();
        }

        private final IntentFilter createReceiverFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("apply_theme");
            return intentFilter;
        }
    }
}
