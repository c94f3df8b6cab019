/*
 * Passes each ReLinker log message to Logger.d under the tag JniLoader$1 and the method name log.
 */
package com.gallevo.sdk.utilities;

import com.getkeepsafe.relinker.ReLinker;

class JniLogForwarder implements ReLinker.Logger {
    JniLogForwarder(JniLoader jniLoader) {
    }

    @Override
    public void log(String message) {
        Logger.d("JniLoader$1", "log", message);
    }
}
