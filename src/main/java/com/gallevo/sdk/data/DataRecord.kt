/*
 * Holds a timestamped string payload tagged with a trip event type, with equality and hash code
 * over all three fields so identical records collapse in hash-based sets and maps.
 */
package com.gallevo.sdk.data

class DataRecord (
    val timestamp: Long,
    val data: String,
    val type: TripEventType
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DataRecord

        if (timestamp != other.timestamp) return false
        if (data != other.data) return false
        return type == other.type
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}
