package com.calsatra.push.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.calsatra.push.Smart24;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Helper to fetch images as a Bitmap
 */
public final class ImageLoader {
    public static final Companion Companion = new Companion(null);

    // Kotlin callers reach the companion's loader as ImageLoader.load(url) { ok, bitmap -> }
    public static void load(String imageURL, Function2<? super Boolean, ? super Bitmap, Unit> completionHandler) {
        Companion.loadImage(imageURL, completionHandler);
    }

    public static final class Companion {
        private Companion() {}

        private static RequestQueue sharedQueue;

        private static synchronized RequestQueue getQueue(Context context) {
            if (sharedQueue == null) {
                sharedQueue = Volley.newRequestQueue(context);
            }
            return sharedQueue;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fetch image as a Bitmap
         *
         * @param imageURL  Image URL
         * @param completionHandler  Called with the success flag and the loaded bitmap
         */
        public void loadImage(String imageURL, Function2<? super Boolean, ? super Bitmap, Unit> completionHandler) {


            Context appContext = Smart24.getAppContext();
            // One request queue is created on first use and shared by every image.
            RequestQueue queue = getQueue(appContext);


            // Width and height 0 mean no downscaling. RGB_565 uses 2 bytes per pixel, so a
            // 1000×1000 image takes about 2 MB instead of 4 MB.
            ImageRequest imageRequest = new ImageRequest(imageURL,
                    bitmap -> {
                        completionHandler.invoke(true, bitmap);
                    }, 0, 0, null,
                    Bitmap.Config.RGB_565,
                    error -> {
                        // Every Volley error reports failure with a null bitmap.
                        completionHandler.invoke(false, null);
                    }
            );
            queue.add(imageRequest);
        }
    }
}
