/*
 * Callback that receives the ErrorBundle when an operation completes.
 */
package com.gallevo.sdk;

public interface ResultCallback {
  void onComplete(ErrorBundle result);
}
