/*
 * Supplies one shared do-nothing handler with writeDocument's two-argument shape. invoke passes
 * the flag and snapshot to an empty method and returns Unit, so neither a result nor a failure has
 * any effect.
 */
package com.calsatra.push;

import com.google.firebase.firestore.DocumentSnapshot;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Completion handler that ignores the result of a document read.
 */
final class EmptyWriteCallback implements Function2<Boolean, DocumentSnapshot, Unit> {
  public static final EmptyWriteCallback INSTANCE;

  EmptyWriteCallback() {}

  public final void onEmptyResult(Boolean success, DocumentSnapshot document) {}

  @Override
  public Unit invoke(Boolean success, DocumentSnapshot document) {
    onEmptyResult(success, document);
    return Unit.INSTANCE;
  }

  static {
    INSTANCE = new EmptyWriteCallback();
  }
}
