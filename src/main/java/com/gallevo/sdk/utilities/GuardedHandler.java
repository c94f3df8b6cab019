/*
 * Handler that runs super.dispatchMessage only when arg1 equals the hash code of the current
 * installation id. A ScheduledTask callback's execute() is called afterwards whether or not that
 * check passed.
 */
package com.gallevo.sdk.utilities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gallevo.sdk.detection.ScheduledTask;

final class GuardedHandler extends Handler {
  GuardedHandler(Looper looper) {
    super(looper);
  }

  @Override
  public void dispatchMessage(Message msg) {
    String installationId = SdkUtils.getInstallationId();
    // Only dispatch messages tagged with the hash of the current installation id
    if (installationId != null && installationId.hashCode() == msg.arg1) {
      super.dispatchMessage(msg);
    }
    Runnable callback = msg.getCallback();
    if (callback instanceof ScheduledTask) {
      ((ScheduledTask) callback).execute();
    }
  }
}
