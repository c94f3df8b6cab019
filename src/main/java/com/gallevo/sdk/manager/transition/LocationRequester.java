/*
 * Contract for starting, stopping and flushing location updates on a given Looper, with a
 * StopCallback supplied when updates are requested.
 */
package com.gallevo.sdk.manager.transition;

import android.content.Context;
import android.os.Looper;

import com.gallevo.sdk.SdkState;

public interface LocationRequester {
  void requestLocationUpdates(Context context, long locationUpdateInterval, Looper looper,
      StopCallback stopCallback, SdkState sdkState);

  void removeLocationUpdates(Context context, SdkState sdkState);

  void flushLocationUpdates(Context context, SdkState sdkState);
}
