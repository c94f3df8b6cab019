package com.gallevo.sdk.detection;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Teardown of the GallevoHandlerDispatcher, run through runBlocking at SDK teardown: cancels the
 * dispatcher's job, and with it every block still launched on it, and drops the singleton so the
 * next getOrCreate builds a new dispatcher. Cancelling does not wait for the blocks: they run on
 * the SDK looper, which teardown may be holding.
 */
final class DispatcherTeardownBlock
    implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
  private final GallevoHandlerDispatcher dispatcher;

  DispatcherTeardownBlock(GallevoHandlerDispatcher dispatcher,
      Continuation<? super Unit> completion) {
    this.dispatcher = dispatcher;
  }

  @Override
  public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
    dispatcher.scope.cancel(null);
    if (GallevoHandlerDispatcher.instance == dispatcher) {
      GallevoHandlerDispatcher.instance = null;
    }
    return Unit.INSTANCE;
  }
}
