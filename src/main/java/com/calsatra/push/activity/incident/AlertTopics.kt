/*
 * Keeps push topic subscriptions for country alerts in step with the local database. loadIfNeeded
 * looks up a country's alert, subscribes Firebase Messaging to a topic built from its slug, and
 * records the pairing so that later calls skip the network.
 */
package com.calsatra.push.activity.incident

import com.google.firebase.messaging.FirebaseMessaging
import com.calsatra.push.Smart24
import com.calsatra.push.inspection.IncidentAlertNotification
import com.calsatra.push.inspection.IncidentSubscription
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AlertTopics {
    companion object {
        // Fetches the country's alert only when it is not stored yet, then subscribes to its topic and stores it.
        fun loadIfNeeded(topic: String?, handler: () -> Unit) {
            if (topic == null || Smart24.database.isCountrySubscribed(topic)) {
                handler()
            } else {
                AlertRepository().fetchCountryAlert(topic) { success, answer ->
                    if (success && answer != null) {
                        val alert: IncidentSubscription = Json { ignoreUnknownKeys = true }.decodeFromString(answer.toString())
                        // For a slug x the topic is s24.gsi.x. The stored row links the country
                        // topic passed in to that slug.
                        setTopicSubscribed("s24.gsi.${alert.slug}", true)
                        Smart24.database.insert(IncidentAlertNotification(topic, alert.slug, true))
                    }
                    // Runs even when the fetch fails, so callers continue either way. In that case
                    // nothing is stored, and the next call tries again.
                    handler()
                }
            }
        }

        fun setTopicSubscribed(topic: String, subscribed: Boolean) {
            if (subscribed) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            }
        }
    }
}
