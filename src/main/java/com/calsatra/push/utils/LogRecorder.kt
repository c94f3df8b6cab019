package com.calsatra.push.utils

import com.calsatra.push.Smart24
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the app's debug log in the file debug_log.txt of the app's files, one line per message,
 * so that it can be read or sent later.
 */
class LogRecorder {
    companion object {
        fun record(tag: String, message: String) {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val line = if (tag.isEmpty()) "$time $message\n" else "$time $tag: $message\n"
            File(Smart24.getAppContext().filesDir, "debug_log.txt").appendText(line)
        }
    }
}
