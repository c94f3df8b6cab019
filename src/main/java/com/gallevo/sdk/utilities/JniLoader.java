/*
 * Loads the native libraries listed in loadLibraries. When an application context is known it uses
 * ReLinker with its log messages forwarded, and otherwise it uses System.loadLibrary.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;
import com.getkeepsafe.relinker.ReLinkerInstance;

/**
 * Class to load the native library as well as prepare the jni logger.
 */
public final class JniLoader {
    public static final JniLoader instance = new JniLoader();
    private Context appContext;

    private JniLoader() {
    }

    public static void initialize(Context context) {
        instance.loadLibraries(context);
    }

    public void loadLibraries(Context context) {
        String[] libs = {"zdcd"};

        // Only the first non-null context is kept, as its application context, so later calls
        // reuse it even when passed null.
        if (context != null && this.appContext == null) {
            this.appContext = context.getApplicationContext();
        }

        // Holding the monitor keeps concurrent calls from loading at the same time.
        synchronized (this) {
            try {
                if (this.appContext != null) {
                    ReLinkerInstance logger = ReLinker.log(new JniLogForwarder(this));
                    for (String l : libs) {
                        logger.loadLibrary(this.appContext, l);
                    }
                } else {
                    for (String lib : libs) {
                        System.loadLibrary(lib);
                    }
                }
            } catch (UnsatisfiedLinkError e) {
                // The error is logged, then rethrown so the caller still sees the failed load.
                Logger.error("JniLoader", "loadLibraries", "Native code library failed to load.\n %s: " + e.getMessage());
                throw e;
            }
        }
    }
}
