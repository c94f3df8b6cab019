package com.gallevo.sdk;

/**
 * Receives the result of an SDK operation that completes later.
 */
public interface SdkState {
  void onCompletion(OperationResult result);
}
