package com.gallevo.sdk.receiver;

import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.services.GallevoServiceManager;

/**
 * Runs after the SDK config was refetched: starts tracking and starts the service when no
 * trip manager is present.
 */
class ServiceRestartTask implements Runnable {
  final SdkConfigCallback receiver;

  ServiceRestartTask(SdkConfigCallback receiver) {
    this.receiver = receiver;
  }

  @Override
  public void run() {
    // Tracking is started first. The service is then started only if tracking did not leave a
    // trip manager in place.
    GallevoImpl gallevo = GallevoImpl.getInstance(receiver.context);
    gallevo.startTracking();

    if (gallevo.getTripManager() == null) {
      GallevoServiceManager.startService(receiver.context);
    }
  }
}
