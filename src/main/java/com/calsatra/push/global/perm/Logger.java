/*
 * Asks for runtime permissions through a separate window. check filters out the permissions
 * already held; if any remain on Android M or later, it stores the callback in the static
 * pendingCallback and starts PermissionsActivity with the missing list, the rationale and the
 * options. That activity shows the rationale when the system says one is due, requests the
 * permissions, sorts the answers into granted, askable again and never ask again, then reports to
 * the callback. It takes the callback and clears the field before reporting, so each request is
 * answered at most once; a second check before the first answer replaces the stored callback.
 */
package com.calsatra.push.global.perm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for runtime permissions and reports the outcome to a {@link PermissionCallback}: granted,
 * denied (after a rationale the user turned down), or denied for good ("don't ask again"), when
 * the user is offered the app's settings page.
 */
public final class Logger {
    /** Logs the permission flow when set. */
    public static boolean debug = false;

    /**
     * Set by check and taken by PermissionsActivity; it is held in a static field because the
     * callback is not passed through the intent.
     */
    private static PermissionCallback pendingCallback;

    private Logger() {
    }

    public static void log(String message) {
        if (debug) {
            Log.d("Permissions", message);
        }
    }

    /**
     * Reports granted at once when every permission is held; otherwise asks for the missing ones
     * in a window of its own.
     */
    public static void check(Context context, String[] permissions, String rationale, LoggerBuilder options,
                             PermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Below M, permissions are granted at install, so the callback runs at once on the
        // caller's thread, as it does when none are missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || missing.isEmpty()) {
            log("Permissions granted.");
            callback.onPermissionsGranted();
            return;
        }
        // Stored before the activity starts, so it is there when the answer arrives.
        pendingCallback = callback;
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putStringArrayListExtra("permissions", missing)
                .putExtra("rationale", rationale)
                .putExtra("options", options == null ? new LoggerBuilder() : options);
        if (options != null && options.createNewTask) {
            // Needed when the context is not an Activity, for example the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The titles and texts of the rationale and settings dialogs.
     */
    public static final class LoggerBuilder implements java.io.Serializable {
        /**
         * These defaults apply to any text a caller does not set; each setter returns the builder
         * for chaining.
         */
        String rationaleTitle = "Permissions Required";
        String settingsTitle = "Permissions Required";
        String settingsMessage = "Required permission(s) have been set not to ask again! Please provide them from settings.";
        String settingsButtonText = "Settings";
        boolean createNewTask = false;

        public LoggerBuilder setRationaleTitle(String rationaleTitle) {
            this.rationaleTitle = rationaleTitle;
            return this;
        }

        public LoggerBuilder setSettingsTitle(String settingsTitle) {
            this.settingsTitle = settingsTitle;
            return this;
        }

        public LoggerBuilder setSettingsMessage(String settingsMessage) {
            this.settingsMessage = settingsMessage;
            return this;
        }

        public LoggerBuilder setSettingsButtonText(String settingsButtonText) {
            this.settingsButtonText = settingsButtonText;
            return this;
        }

        public LoggerBuilder setCreateNewTask(boolean createNewTask) {
            this.createNewTask = createNewTask;
            return this;
        }
    }

    /**
     * The window that asks for the permissions and hands the answer to the pending callback.
     */
    public static final class PermissionsActivity extends Activity {
        private static final int REQUEST_CODE = 6739;
        private ArrayList<String> permissions;
        private LoggerBuilder options;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            permissions = getIntent().getStringArrayListExtra("permissions");
            options = (LoggerBuilder) getIntent().getSerializableExtra("options");
            String rationale = getIntent().getStringExtra("rationale");
            // A rationale is due if the system wants one for any one of the permissions.
            boolean showRationale = false;
            for (String permission : permissions) {
                showRationale |= shouldShowRequestPermissionRationale(permission);
            }
            // Without rationale text the request goes out directly, even when a rationale is due.
            if (showRationale && rationale != null) {
                new AlertDialog.Builder(this)
                        .setTitle(options.rationaleTitle)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> deny(permissions))
                        .setOnCancelListener(dialog -> deny(permissions))
                        .show();
            } else {
                requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
            ArrayList<String> denied = new ArrayList<>();
            ArrayList<String> neverAskAgain = new ArrayList<>();
            ArrayList<String> withRationale = new ArrayList<>();
            for (int i = 0; i < requested.length; i++) {
                // A grant result array shorter than the request counts the extra permissions as
                // denied.
                if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                denied.add(requested[i]);
                // After a denial, true here means the permission can still be asked for; false is
                // treated as "don't ask again".
                if (shouldShowRequestPermissionRationale(requested[i])) {
                    withRationale.add(requested[i]);
                } else {
                    neverAskAgain.add(requested[i]);
                }
            }
            // If no callback is waiting, for example after it was already taken, the window just
            // closes.
            PermissionCallback callback = pendingCallback;
            pendingCallback = null;
            if (callback == null) {
                finish();
                return;
            }
            // All granted goes to onPermissionsGranted; any permission that can be asked again
            // goes to handleDenialsWithRationale with both lists; only never-ask-again ones go to
            // handleNeverAskAgain, whose false return brings the settings offer.
            if (denied.isEmpty()) {
                log("Just allowed.");
                callback.onPermissionsGranted();
            } else if (!withRationale.isEmpty()) {
                callback.handleDenialsWithRationale(getApplicationContext(), neverAskAgain, withRationale);
            } else if (!callback.handleNeverAskAgain(getApplicationContext(), neverAskAgain)) {
                offerSettings(callback, neverAskAgain);
                // Returns without finishing, so the window stays behind the settings dialog, whose
                // buttons finish it.
                return;
            }
            finish();
        }

        private void deny(ArrayList<String> permissions) {
            PermissionCallback callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) {
                callback.onPermissionsDenied(getApplicationContext(), permissions);
            }
            finish();
        }

        private void offerSettings(PermissionCallback callback, ArrayList<String> neverAskAgain) {
            // The dialog cannot be cancelled, so the user must pick a button; choosing Settings
            // reports nothing to the callback, while Cancel reports the never-ask-again
            // permissions as denied.
            new AlertDialog.Builder(this)
                    .setTitle(options.settingsTitle)
                    .setMessage(options.settingsMessage)
                    .setPositiveButton(options.settingsButtonText, (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        if (options.createNewTask) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        startActivity(intent);
                        finish();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        callback.onPermissionsDenied(getApplicationContext(), neverAskAgain);
                        finish();
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
