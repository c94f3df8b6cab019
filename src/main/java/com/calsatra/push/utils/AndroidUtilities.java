/*
 * Keeps screen density and display size in static fields that are filled when the class
 * initialises, and reads a view's bottom stable inset through reflection on framework-private
 * fields. updateDisplaySize can be called again to refresh displaySize in place. It keeps the
 * previous size when no window manager or display is available, or when anything throws.
 */
package com.calsatra.push.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.calsatra.push.Smart24;

import java.lang.reflect.Field;

/**
 * Display size and inset helpers.
 */
public class AndroidUtilities {
    public static float density = 1f;
    public static Point displaySize = new Point();
    public static int stableBottomInset;

    static {
        // Read from the application's resources, so loading this class requires the application
        // instance to exist already.
        density = Smart24.getInstance().getResources().getDisplayMetrics().density;
        updateDisplaySize();
    }

    public static void updateDisplaySize() {
        try {
            WindowManager windowManager = (WindowManager) Smart24.getInstance().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    // Before HONEYCOMB_MR2 the separate width and height getters are used. Later
                    // versions fill the shared Point directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                        displaySize.set(display.getWidth(), display.getHeight());
                    } else {
                        display.getSize(displaySize);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 for a null view, below LOLLIPOP, when the view has no attach info, or when any
     * reflective step throws. Otherwise it returns the bottom value of the mStableInsets
     * rectangle.
     */
    public static int getStableBottomInset(View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }

        try {
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(view);

            if (attachInfo != null) {
                Field stableInsetsField = attachInfo.getClass().getDeclaredField("mStableInsets");
                stableInsetsField.setAccessible(true);
                return ((Rect) stableInsetsField.get(attachInfo)).bottom;
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
