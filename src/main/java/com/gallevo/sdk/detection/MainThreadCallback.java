/*
 * Wraps a ResultCallback so that onComplete runs on the handler returned by
 * SdkUtils.createMainHandler instead of on the caller's thread.
 */
package com.gallevo.sdk.detection;

import android.os.Handler;

import com.gallevo.sdk.ErrorBundle;
import com.gallevo.sdk.ResultCallback;
import com.gallevo.sdk.utilities.SdkUtils;

class MainThreadCallback implements ResultCallback {
  private ResultCallback delegate;
  private Handler handler;

  MainThreadCallback(ResultCallback delegate) {
    this.delegate = delegate;
    this.handler = SdkUtils.createMainHandler();
  }

  @Override
  public void onComplete(final ErrorBundle errorBundle) {
    // With a null delegate the result is dropped and nothing is posted.
    if (delegate == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        delegate.onComplete(errorBundle);
      }
    });
  }

}
