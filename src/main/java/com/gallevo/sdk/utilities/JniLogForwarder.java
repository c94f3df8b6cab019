package com.gallevo.sdk.utilities;

class JniLogForwarder implements d.c.a.c_2.d_2 {
    JniLogForwarder(JniLoader jniLoader) {
    }

    /**
     * Passes each message to Logger, tagged "JniLoader$1" and "log".
     */
    @Override
    public void a(String str) {
        Logger.d("JniLoader$1", "log", str);
    }
}
