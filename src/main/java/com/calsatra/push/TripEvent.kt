/*
 * Holds a description and a title, and two events are equal only when both strings match, with the
 * hash code agreeing with that equality.
 */
package com.calsatra.push

class TripEvent(val description: String, val title: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TripEvent

        if (description != other.description) return false
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds both field hashes together, so equal events always get equal hash codes.
        return 31 * description.hashCode() + title.hashCode()
    }

    override fun toString(): String {
        return "TripEvent(description=$description, title=$title)"
    }
}
