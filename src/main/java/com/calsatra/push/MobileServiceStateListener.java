/*
 * Turns telephony service-state callbacks into a shared mobile-service flag and a local broadcast.
 * Only STATE_IN_SERVICE sets the flag true; out of service, power off and emergency only all set
 * it false, and any other state is just logged. For each of the four handled states it stores the
 * flag with Smart24.setMobileService and posts a mobile_service intent to the main thread,
 * carrying the same boolean under the mobile_service extra.
 */
package com.calsatra.push;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.utils.AppUtils2;

/**
 * Listener that registers the state of the phone's mobile services.
 */
public class MobileServiceStateListener extends PhoneStateListener {
    private static final String logTag = MobileServiceStateListener.class.getSimpleName();

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        // Posting through a main-looper handler makes the broadcast go out on the main thread,
        // whatever thread delivered this callback.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        switch (serviceState.getState()) {
            case ServiceState.STATE_IN_SERVICE:
                // The flag is stored before the broadcast is queued.
                Smart24.setMobileService(true);
                mainThreadHandler.post(() -> {
                    Intent i = new Intent("mobile_service");
                    // The extra key matches the one ConnectivityReceiver puts on its offline
                    // intent.
                    i.putExtra("mobile_service", true);
                    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(i);
                });
                AppUtils2.logDebug(logTag, "MyPhoneStateListener->onServiceStateChanged() -> STATE_IN_SERVICE");
                serviceState.setState(ServiceState.STATE_IN_SERVICE);
                break;

            // Out of service and the two cases after it differ only in their log text.
            case ServiceState.STATE_OUT_OF_SERVICE:
                Smart24.setMobileService(false);
                mainThreadHandler.post(() -> {
                    Intent i = new Intent("mobile_service");
                    i.putExtra("mobile_service", false);
                    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(i);
                });
                AppUtils2.logDebug(logTag, "MyPhoneStateListener->onServiceStateChanged() -> STATE_OUT_OF_SERVICE");
                serviceState.setState(ServiceState.STATE_OUT_OF_SERVICE);
                break;

            case ServiceState.STATE_POWER_OFF:
                Smart24.setMobileService(false);
                mainThreadHandler.post(() -> {
                    Intent i = new Intent("mobile_service");
                    i.putExtra("mobile_service", false);
                    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(i);
                });
                AppUtils2.logDebug(logTag, "MyPhoneStateListener->onServiceStateChanged() -> STATE_POWER_OFF");
                serviceState.setState(ServiceState.STATE_POWER_OFF);
                break;

            // Emergency-only service counts as no service.
            case ServiceState.STATE_EMERGENCY_ONLY:
                Smart24.setMobileService(false);
                mainThreadHandler.post(() -> {
                    Intent i = new Intent("mobile_service");
                    i.putExtra("mobile_service", false);
                    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(i);
                });
                AppUtils2.logDebug(logTag, "MyPhoneStateListener->onServiceStateChanged() -> STATE_EMERGENCY_ONLY");
                serviceState.setState(ServiceState.STATE_EMERGENCY_ONLY);
                break;

            // Unlisted states leave the flag as it was and send no broadcast.
            default:
                AppUtils2.logDebug(logTag, "MyPhoneStateListener->onServiceStateChanged() -> default -> " +
                        Integer.toString(serviceState.getState()));
        }
    }
}
