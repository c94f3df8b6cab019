/*
 * Scheduled task bound to a location receiver: running it reports a potential trip through the
 * receiver's displacement handling, and executing it starts the SDK service when there is no SDK
 * instance or that instance has no trip manager.
 */
package com.gallevo.sdk.receiver;

import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Logger;

class NoPowerTripCallback implements ScheduledTask {

  final NoPowerLocationUpdateReceiver receiver;

  NoPowerTripCallback(NoPowerLocationUpdateReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void run() {
    Logger.d("NoPowerLocationUpdateReceiver$1", "run", "Detected potential auto trip using NoPowerUpdate");
    receiver.reportNoPowerDisplacement();
  }

  @Override
  public void execute() {
    GallevoImpl gallevo = GallevoImpl.getInstance(receiver.appContext);
    if (gallevo == null || gallevo.getTripManager() == null) {
      GallevoServiceManager.startService(receiver.appContext);
    }
  }
}
