package com.calsatra.push.sync

import java.util.UUID

/**
 * Makes ids that no other install or request shares.
 */
object RequestIdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
