/*
 * Checks network availability off the main thread when a broadcast arrives, then pushes the result
 * into shared app state. onReceive starts a ConnectivityCheckTask only while location is active.
 * The task's doInBackground sets connected. Its onPostExecute, which AsyncTask runs on the main
 * thread afterwards, toggles push, uploads pending inspections, retries pending reports and posts
 * a local online or offline broadcast.
 */
package com.calsatra.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.global.ReportSender;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils2;

import java.util.ArrayList;

import org.json.JSONException;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String logTag = ConnectivityReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // While location is inactive the broadcast is dropped: push state is left unchanged and no
        // online or offline broadcast is sent.
        if (Smart24.isLocationActive()) {
            new ConnectivityCheckTask(context).execute();
        }
    }

    static class ConnectivityCheckTask extends AsyncTask<String, String, String> {

        Context context;
        /**
         * Written on the worker thread in doInBackground and read in onPostExecute.
         */
        boolean connected;

        ConnectivityCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Any non-empty network type counts as connected; only an empty string means offline.
            this.connected = !AppUtils2.getNetworkType(this.context).equals("");

            // The result is always null, so the onPostExecute and onCancelled logs show null.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            AppUtils2.logDebug(logTag, "onProgressUpdate: " + values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AppUtils2.logDebug(logTag, "onPostExecute: " + result);

            if (connected) {
                AppUtils2.logDebug(logTag, "Internet connected");
                Smart24.setPushEnabled(true);

                // Upload pending inspections whenever internet connectivity is available.
                if (FeatureFlags.INSTANCE.isGsiEnabled()) {
                    try {
                        ArrayList ispcts = Smart24.getDatabase().getSubmittableInspections();
                        // The upload starts only for a non-empty list, and its completion callback
                        // ignores its argument.
                        if (ispcts.size() > 0) {
                            SyncManager.INSTANCE.uploadInspections(ispcts, __ -> {
                            });
                        }
                    } catch (JSONException e) {
                        // A JSONException is only printed; the report retry and the online
                        // broadcast below still run.
                        e.printStackTrace();
                    }
                }

                ReportSender.Companion.retryPendingReports();
                new Handler(Looper.getMainLooper()).post(() -> LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(new Intent("online")));
            } else {
                Smart24.setPushEnabled(false);
                new Handler(Looper.getMainLooper()).post(() -> {
                    Intent i = new Intent("offline");
                    // The offline intent carries whether a cellular network is present under the
                    // mobile_service key.
                    i.putExtra("mobile_service", Smart24.hasCellularNetwork());
                    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(i);
                });
                AppUtils2.logDebug(logTag, "Internet disconnected");
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            AppUtils2.logDebug(logTag, "onCancelled: " + result);
        }
    }
}
