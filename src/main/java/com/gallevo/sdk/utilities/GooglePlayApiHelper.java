/*
 * Helpers for Google Play services clients. One turns a connection-suspension cause into a local
 * broadcast plus a log line. The other attaches a result callback that logs a PendingResult whose
 * Status is not successful.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.gallevo.sdk.detection.LocalBroadcaster;

public class GooglePlayApiHelper {
  public static void handleConnectionSuspended(Context context, String clientType,
      long timestamp, int cause) {
    // Any cause other than the two known constants keeps this default text; the raw cause code is
    // still sent in the broadcast.
    String causeStr = "Not connected";
    if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
      causeStr = "Service Disconnected";
    } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
      causeStr = "Network lost";
    }

    // Receivers of the local broadcast find the numeric cause, the passed timestamp and the client
    // type as extras.
    Intent intent =
        new Intent("playApiClientSuspensionEvent")
            .putExtra("cause", cause)
            .putExtra("suspensionTimestamp", timestamp)
            .putExtra("clientType", clientType);
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);

    Logger.d("GooglePlayApiHelper", "handleOnConnectionSuspended",
        "Connection suspended in %s, cause: %s", clientType, causeStr);
  }


  public static void logOnFailure(PendingResult<Status> pendingResult, final String actionName) {
    pendingResult.setResultCallback(new ResultCallback<Status>() {
      @Override
      public void onResult(Status status) {
        // Successful results are ignored; a failure is logged as "Failed: <actionName> -> <status
        // code name>".
        if (!status.isSuccess()) {
          String message =
              "Failed: " + actionName + " -> " + CommonStatusCodes.getStatusCodeString(status.getStatusCode());
          Logger.d("GooglePlayApiHelper$1", "onResult", message);
          Exception t = new IllegalStateException(message);
        }
      }
    });
  }
}
