/*
 * Supplies one shared do-nothing completion handler for FirestoreWriter.writeDocument. invoke
 * forwards the flag and snapshot to an empty method and returns Unit, so callers can trigger a
 * server read without handling its outcome.
 */
package com.calsatra.push;

import com.google.firebase.firestore.DocumentSnapshot;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Completion handler that ignores the result of a document read.
 */
final class EmptyResultCallback implements Function2<Boolean, DocumentSnapshot, Unit> {
  public static final EmptyResultCallback INSTANCE;

  EmptyResultCallback() {}

  public final void onEmptyWrite(Boolean success, DocumentSnapshot document) {}

  @Override
  public Unit invoke(Boolean success, DocumentSnapshot document) {
    onEmptyWrite(success, document);
    return Unit.INSTANCE;
  }

  static {
    INSTANCE = new EmptyResultCallback();
  }
}
