package com.gallevo.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * While a TripManager exists, hands the device state changes that drive detection depends on to
 * its DriveStateManager: location settings, Wi-Fi, power saver and airplane mode.
 */
public class SensorRegistry {

    private final DriveStateManager periodManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                periodManager.onPermissionChanged(context);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                periodManager.onLocationSettingChanged(context);
            } else {
                periodManager.notifyStateChanged(context);
            }
        }
    };
    private boolean registered;

    public SensorRegistry(Context context, DriveStateManager periodManager) {
        this.periodManager = periodManager;
    }

    public void start(Context context) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.getApplicationContext().registerReceiver(receiver, filter);
        registered = true;
    }

    public void stop(Context context) {
        if (!registered) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(receiver);
        registered = false;
    }
}
