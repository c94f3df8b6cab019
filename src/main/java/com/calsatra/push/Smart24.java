package com.calsatra.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The Application: holds the process-wide state that the screens, receivers and services share,
 * and does the start-up work that nothing else does.
 */
public class Smart24 extends Application implements ProgressListener {
    private static Smart24 instance;

    /** The activity in the foreground, if any. */
    public static Activity currentActivity;

    public static Smart24 getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new TypefaceLoader(this);
    }

    @Override
    public void onProgress(float progress) {
    }
}
