package com.calsatra.push.utils

import com.calsatra.push.AppPrefs
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.inspection.EventRequest
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

/**
 * The app's product analytics through Mixpanel: screen and action events, and the user's profile
 * (tracker id, tier, client). The project token and the server come from the settings
 * mixpanel_token and mixpanel_server_url.
 */
object MixPanelManager {

    private val mixpanel: MixpanelAPI by lazy {
        val context = Smart24.getAppContext()
        val api = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token), false)
        api.setServerURL(context.getString(R.string.mixpanel_server_url))
        api
    }

    /**
     * The event is named by its label ("Screen: Action"), with the item type and option when the
     * request carries them.
     */
    fun trackEvent(request: EventRequest) {
        val properties = JSONObject()
        request.payload?.let { properties.put("Item Type", it.value) }
        request.config?.let { properties.put("Option", it.label) }
        mixpanel.track(request.eventName.label, properties)
    }

    fun updateUserProfile() {
        val trackerId = AppUtils.helper.getTrackerId()
        if (trackerId.isEmpty()) return
        mixpanel.identify(trackerId)
        mixpanel.people.set("Tier", AppPrefs.getInstance().getString("subscription_level", "t2"))
        mixpanel.people.set("Client", AppPrefs.getInstance().getString("client", ""))
    }

    fun flush() {
        mixpanel.flush()
    }

    /**
     * Forgets the user, after the device was deactivated.
     */
    fun reset() {
        mixpanel.reset()
    }
}
