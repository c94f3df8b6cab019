/*
 * LocalBroadcaster is a single, process-wide registry of receivers and filters. sendBroadcast
 * matches an intent against the registrations while holding the lock. It then posts one delivery
 * per match to the SDK looper instead of calling receivers directly. Each registration has a
 * removed flag, so deliveries already queued are dropped once the receiver has been unregistered.
 */
package com.gallevo.sdk.detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's in-process broadcasts: intents sent here reach only receivers registered here, inside
 * this app's process, on the SDK's looper (BackgroundHandlers).
 */
public final class LocalBroadcaster {
  private static LocalBroadcaster instance;

  private final Context context;
  private final Handler handler = new Handler(BackgroundHandlers.getLooper());
  private final List<Registration> registrations = new ArrayList<>();

  private LocalBroadcaster(Context context) {
    this.context = context;
  }

  public static synchronized LocalBroadcaster getInstance(Context context) {
    if (instance == null) {
      // Keeping the application context stops the singleton from holding on to an Activity.
      // Contexts passed on later calls are ignored.
      instance = new LocalBroadcaster(context.getApplicationContext());
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    registrations.add(new Registration(receiver, filter));
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
    // Walking backwards lets remove(i) run without skipping entries. Every registration of the
    // receiver goes, so a receiver registered twice is removed completely.
    for (int i = registrations.size() - 1; i >= 0; i--) {
      if (registrations.get(i).receiver == receiver) {
        // Setting the flag cancels deliveries that are already posted but have not run yet.
        registrations.remove(i).removed = true;
      }
    }
  }

  /**
   * Queues the intent; matching receivers get it on the SDK's looper. Returns whether any matched.
   */
  public synchronized boolean sendBroadcast(final Intent intent) {
    boolean matched = false;
    for (final Registration registration : registrations) {
      // IntentFilter.match returns a negative code when the intent does not match.
      // "LocalBroadcaster" is only the log tag.
      if (registration.filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
          intent.getData(), intent.getCategories(), "LocalBroadcaster") >= 0) {
        matched = true;
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (!registration.removed) {
              registration.receiver.onReceive(context, intent);
            }
          }
        });
      }
    }
    // A true result means a delivery was queued, not that any receiver has run yet.
    return matched;
  }

  public boolean send(Intent intent) {
    return sendBroadcast(intent);
  }

  private static final class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;
    boolean removed;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }
}
