/*
 * A Runnable that, with the context given at construction, first runs ManagerFacade.initManager
 * and then PartialTripFixer.handlePartialTripOnProcessStart, on whatever thread runs it.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.manager.PartialTripFixer;
import com.gallevo.sdk.receiver.ManagerFacade;

final class RestartServicesTask implements Runnable {

  final Context context;

  RestartServicesTask(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    ManagerFacade.initManager(context);

    PartialTripFixer.handlePartialTripOnProcessStart(context);
  }

}
