package com.gallevo.sdk.detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The SDK's in-process broadcasts: intents sent here reach only receivers registered here, inside
 * this app's process.
 */
public final class LocalBroadcaster {
  private static LocalBroadcaster instance;

  private final LocalBroadcastManager manager;

  private LocalBroadcaster(Context context) {
    this.manager = LocalBroadcastManager.getInstance(context);
  }

  public static synchronized LocalBroadcaster getInstance(Context context) {
    if (instance == null) {
      instance = new LocalBroadcaster(context.getApplicationContext());
    }
    return instance;
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    manager.registerReceiver(receiver, filter);
  }

  public void unregisterReceiver(BroadcastReceiver receiver) {
    manager.unregisterReceiver(receiver);
  }

  /**
   * Queues the intent; matching receivers get it on the main thread.
   */
  public boolean sendBroadcast(Intent intent) {
    return manager.sendBroadcast(intent);
  }

  public boolean send(Intent intent) {
    return sendBroadcast(intent);
  }
}
