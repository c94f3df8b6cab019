package com.gallevo.sdk.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

/**
 * Watches screen taps during a trip through an empty overlay window that is told of touches
 * outside it. Each tap is stored, and broadcast, as a PhoneScreenTap for the PhoneScreenTapDetector.
 * Runs on the main looper; needs the overlay permission (PhoneScreenTapDetector.isSupportedOnDevice).
 */
public class PhoneScreenTapManager {
    private static final String TAG = "PhoneScreenTapManager";

    private final Context context;
    private View overlay;

    public PhoneScreenTapManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        if (overlay != null) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        View view = new View(context);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    onTap();
                }
                return false;
            }
        });
        try {
            windowManager.addView(view, params);
            overlay = view;
            Logger.d(TAG, "start", "Watching phone screen taps");
        } catch (RuntimeException e) {
            Logger.e(TAG, "start", e, "Unable to add the tap overlay");
        }
    }

    public void stop() {
        if (overlay == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(overlay);
        overlay = null;
        Logger.d(TAG, "stop", "Stopped watching phone screen taps");
    }

    private void onTap() {
        DataStore dataStore = DataStore.getInstance();
        if (dataStore == null) {
            return;
        }
        PhoneScreenTap tap = new PhoneScreenTap();
        tap.timestamp = Clock.now();
        dataStore.insertDataPoint(tap, true);
    }
}
