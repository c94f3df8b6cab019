/*
 * Shows a frameless dialog whose send button builds an SMS body from the fragment arguments and
 * opens a messaging app addressed to a number from AppUtils2, then records what was sent.
 * Factory.newInstance stores the message, position and type in the arguments, and onViewCreated
 * reads them back. The type picks the body format: encrypted canned text, encrypted text with the
 * last location, or the plain message. sendSmsAndReport then either updates the home screen for
 * the "check_in", "emergency" and "disable" types or hands the result to the host activity. The
 * host activity must implement SmsDialogListener, because onAttach casts to it and the confirm and
 * cancel paths require it.
 */
package com.calsatra.push.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.R;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SmsDialogFragment extends DialogFragment {
    /**
     * Set only in onAttach, and only when the context is an Activity; it stays null otherwise, and
     * the not-null checks before each callback then throw.
     */
    private SmsDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog gets its content, so it is
        // requested right after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (context instanceof Activity) {
            // Throws ClassCastException if the activity does not implement SmsDialogListener, so
            // every host activity has to implement it.
            this.listener = (SmsDialogListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_sms_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        // getArguments() is null unless the fragment came from Factory.newInstance, and reading it
        // then throws.
        final String message = getArguments().getString("message");
        final int position = getArguments().getInt("position");
        final String type = getArguments().getString("type");

        final Button sendSMS = view.findViewById(R.id.btnSendSMS);
        // The type is compared case-insensitively with two string resources. The messaging type
        // gets an encrypted canned body with the position as canned id, the check-in-with-message
        // type gets an encrypted body with the last fix, and any other type sends the message as
        // plain text with no canned id.
        sendSMS.setOnClickListener((v) -> {

            try {
                String mid = type;
                Intrinsics.checkNotNull(mid);
                if (StringsKt.equals(mid, AppUtils.helper.getStringResource(R.string.messaging), true)) {
                    long currentTimeSeconds =  AppUtils.helper.getServerTimeSeconds();
                    Intrinsics.checkNotNull(message);
                    // The same seconds value goes into the body and into sendSmsAndReport, so a
                    // stored last report time matches the time inside the SMS.
                    String messageBody = AppUtils.helper.buildEncryptedCannedSms(String.valueOf(position), message, currentTimeSeconds);
                    sendSmsAndReport(messageBody, position, message, type, currentTimeSeconds);
                } else {
                    if (!StringsKt.equals(mid, AppUtils.helper.getStringResource(R.string.check_in_with_message), true)) {
                        Intrinsics.checkNotNull(message);
                        sendSmsAndReport(message, null, message, type, AppUtils.helper.getServerTimeSeconds());
                    } else {
                        Location location = LocationHandler.lastLocation;
                        // With no fix yet, nothing is sent and the dialog stays open.
                        if (location != null) {
                            long currentTimeSeconds =  AppUtils.helper.getServerTimeSeconds();
                            Intrinsics.checkNotNull(message);
                            String messageBody = AppUtils.helper.buildEncryptedLocationCannedSms(location, String.valueOf(position), message, currentTimeSeconds);
                            this.sendSmsAndReport(messageBody, position, message, type, currentTimeSeconds);
                            AppUtils.helper.postActivityEvent(ActivityLog.ActivityType.CHECK_IN, (int) AppUtils.helper.getServerTimeSeconds(), null);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including no app able to take the SMS intent, is only printed, and
                // the dialog stays open for another try or a cancel.
                e.printStackTrace();
            }

        });

        final Button cancelSMS = view.findViewById(R.id.btnCancelSMS);
        cancelSMS.setOnClickListener((View v) -> {
            // The dialog is dismissed before the host hears of the cancel, so the host can show
            // another dialog from the callback.
            dismiss();
            SmsDialogListener smsDialogListener = listener;
            Intrinsics.checkNotNull(smsDialogListener);
            Intrinsics.checkNotNull(type);
            smsDialogListener.onSmsCancelled(type);
        });
    }



    /**
     * ACTION_SENDTO with an "smsto:" URI opens a messaging app with "sms_body" prefilled; the user
     * still sends it there. The three report types are matched exactly and case-sensitively,
     * unlike the click handler. Each of them stores the timestamp, refreshes the home screen and
     * logs an activity event without calling the listener.
     */
    private void sendSmsAndReport(String message, Integer cannedId, String responseString, String type, long timestamp) {
        Uri uri = Uri.parse("smsto:" + AppUtils2.getTwilioNumber());
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", message);
        startActivity(smsIntent);

        if (Intrinsics.areEqual(type, "check_in")) {
            AppPrefs.getInstance().putLong("last_report_sent_time", timestamp);
            HomeFragment.Companion.updateLastReportText();
            AppUtils.helper.postActivityEvent(ActivityLog.ActivityType.CHECK_IN, (int) AppUtils.helper.getServerTimeSeconds(), null);
            dismiss();
            return;
        }

        if (Intrinsics.areEqual(type, "emergency")) {
            AppPrefs.getInstance().putLong("last_report_sent_time", timestamp);
            HomeFragment.Companion.updateLastReportText();
            // Marks the emergency as active on the home screen; the "disable" branch below sets it
            // back to false.
            HomeFragment.Companion.setEmergencyState(true);
            AppUtils.helper.postActivityEvent(ActivityLog.ActivityType.EMERGENCY_STARTED, (int) AppUtils.helper.getServerTimeSeconds(), null);
            dismiss();
            return;
        }

        if (Intrinsics.areEqual(type, "disable")) {
            AppPrefs.getInstance().putLong("last_report_sent_time", timestamp);
            HomeFragment.Companion.updateLastReportText();
            HomeFragment.Companion.setEmergencyState(false);
            AppUtils.helper.postActivityEvent(ActivityLog.ActivityType.EMERGENCY_DISABLED, (int) AppUtils.helper.getServerTimeSeconds(), null);
            dismiss();
            return;
        }

        // Any other type only dismisses here and passes the user's text to the host, not the
        // encrypted body.
        dismiss();

        SmsDialogListener smsDialogListener = listener;
        Intrinsics.checkNotNull(smsDialogListener);
        Intrinsics.checkNotNull(responseString);
        // A null canned id becomes -1. A plain message therefore arrives as (message, -1, type),
        // and a canned one as (message, position, type).
        smsDialogListener.onSmsConfirmed(responseString, cannedId == null ? -1 : (int) cannedId, type);
    }

    public static final Factory FACTORY = new Factory(null);

    public static final class Factory {
        private Factory() {
        }
        /**
         * The marker argument is ignored; this constructor only lets the static field be built
         * with new Factory(null).
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Message and type must be non-null or the checks throw. The timestamp is stored in the
         * arguments, but onViewCreated takes its time from AppUtils.helper instead.
         */
        public final SmsDialogFragment newInstance(final String message, final int position, final String type, final int timestamp) {
            Intrinsics.checkNotNullParameter(message, "message");
            Intrinsics.checkNotNullParameter(type, "type");

            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            arguments.putInt("position", position);
            arguments.putString("type", type);
            arguments.putInt("timestamp", timestamp);


            SmsDialogFragment smsDialogFragment = new SmsDialogFragment();
            smsDialogFragment.setArguments(arguments);
            return smsDialogFragment;
        }
    }
}
