package com.gallevo.sdk.manager

import com.gallevo.sdk.utilities.Logger

/**
 * The scheduler's log lines, under its tag.
 */
internal object ManagerLog {
    fun debug(method: String, message: String) {
        Logger.debug("GallevoScheduler", method, message)
    }
}
