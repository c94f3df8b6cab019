/*
 * Decides which app features are on, using one of two sources. When the kAppFeaturesEnabled
 * preference is true, each feature reads its own stored boolean; otherwise the feature is derived
 * from SubscriptionLevel.getLevel(). parseAppFeatures takes a JSON array of feature names, keeps
 * them in enabledFeatures and writes one preference per known name through the setters, which the
 * getters read later. Some getters depend on others: shake-for-emergency needs emergency tracking,
 * SMS fallback needs any of four other features, and the map is reported on while searchlight is
 * on. The GSI flag and contact are stored here too but sit outside that switch.
 */
package com.calsatra.push.inspection

import com.calsatra.push.AppPrefs
import com.calsatra.push.Smart24
import com.calsatra.push.global.SubscriptionLevel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONException

object FeatureFlags {
    /**
     * Holds the names from the last parse in array order, with duplicates kept; only
     * parseAppFeatures changes it, and it empties the list at the start of each parse.
     */
    var enabledFeatures = ArrayList<String>()
      private set
    /**
     * Master switch, false when never stored, so with no stored value every getter falls back to
     * its subscription-level rule.
     */
    fun isAppFeaturesEnabled(): Boolean {
      return AppPrefs.getInstance().getBoolean("kAppFeaturesEnabled", false)
    }
    fun parseAppFeatures(appFeatures: String) {
      enabledFeatures.clear()
      try {
        // A malformed string throws JSONException; names added before the failure stay in the list
        // and still drive the setters below.
        val features = JSONArray(appFeatures)
        for (i in 0 until features.length()) {
          enabledFeatures.add(features.getString(i))
        }
      } catch (exception: JSONException) {
        exception.printStackTrace()
      }
      // An empty list, from "[]" or a failure before the first name, leaves every stored feature
      // preference unchanged.
      if (enabledFeatures.isNotEmpty()) {
        // Each known name present turns its preference on, and each known name missing from a
        // non-empty array turns it off; unknown names stay in the list but set nothing. For
        // example, ["map","messaging","x"] stores map and messaging as true and the other eleven
        // as false.
        setNormalTrackingEnabled(enabledFeatures.contains("normal_tracking"))
        setEmergencyTrackingEnabled(enabledFeatures.contains("emergency_tracking"))
        setPollLocationEnabled(enabledFeatures.contains("poll_location"))
        setShakeForEmergencyEnabled(enabledFeatures.contains("shake_for_emergency"))
        setMessagingEnabled(enabledFeatures.contains("messaging"))
        setCheckinEnabled(enabledFeatures.contains("checkin"))
        setCallManagerEnabled(enabledFeatures.contains("call_manager"))
        setSmsFallbackEnabled(enabledFeatures.contains("sms_fallback"))
        setMapEnabled(enabledFeatures.contains("map"))
        setMapLayersEnabled(enabledFeatures.contains("map_layers"))
        setSearchLightEnabled(enabledFeatures.contains("searchlight"))
        setCollisionDetectionEnabled(enabledFeatures.contains("collision_detection"))
        setDataCollectionEnabled(enabledFeatures.contains("data_collection"))
      }
    }
    fun isNormalTrackingEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesNormalTracking", false)
      } else {
        // With the switch off, only levels other than t1, t4 and t5 get normal tracking.
        SubscriptionLevel.getLevel() != "t1" && SubscriptionLevel.getLevel() != "t5" && SubscriptionLevel.getLevel() != "t4"
      }
    }
    fun setNormalTrackingEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesNormalTracking", enable)
    }
    fun isEmergencyTrackingEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesEmergencyTracking", false)
      } else {
        SubscriptionLevel.getLevel() != "t5" && SubscriptionLevel.getLevel() != "t4"
      }
    }
    fun setEmergencyTrackingEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesEmergencyTracking", enable)
    }
    fun isPollLocationEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesPollLocation", false)
      } else {
        SubscriptionLevel.getLevel() != "t4"
      }
    }
    fun setPollLocationEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesPollLocation", enable)
    }
    fun isShakeForEmergencyEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        // Emergency tracking gates this, so a stored true still reads as false while emergency
        // tracking is off.
        if (isEmergencyTrackingEnabled()) {
          AppPrefs.getInstance().getBoolean("s24_kFeaturesShakeForEmergency", false)
        } else {
          false
        }
      } else {
        SubscriptionLevel.getLevel() != "t5" && SubscriptionLevel.getLevel() != "t4"
      }
    }
    fun setShakeForEmergencyEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesShakeForEmergency", enable)
    }
    fun isMessagingEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesMessaging", false)
      } else {
        // With the switch off, messaging is on for every subscription level.
        true
      }
    }
    fun setMessagingEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesMessaging", enable)
      // Every parse that omits "messaging" also drops the stored messages from the geofence
      // helper.
      if (!enable) {
        Smart24.getDatabase().clearMessages()
      }
    }
    fun isCheckinEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesCheckin", false)
      } else {
        return SubscriptionLevel.getLevel() != "t4"
      }
    }
    fun setCheckinEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesCheckin", enable)
    }
    fun isCallManagerEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesCallManager", false)
      } else {
        return SubscriptionLevel.getLevel() != "t4"
      }
    }
    fun setCallManagerEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesCallManager", enable)
    }
    fun isSmsFallbackEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        // Any one of normal tracking, emergency tracking, check-in or messaging unlocks the stored
        // value; those getters see the same switch, so here they answer from their own stored
        // preferences.
        return if (isNormalTrackingEnabled() || isEmergencyTrackingEnabled() || isCheckinEnabled() || isMessagingEnabled()) {
          AppPrefs.getInstance().getBoolean("s24_kFeaturesSmsFallback", false)
        } else {
          false
        }
      } else {
        return SubscriptionLevel.getLevel() != "t4"
      }
    }
    fun setSmsFallbackEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesSmsFallback", enable)
    }
    fun isMapEnabled(): Boolean {
      // The stored map value is read only when the switch is on and searchlight is off; with the
      // switch off, or with searchlight on, the map is reported on.
      return if (isAppFeaturesEnabled() && !isSearchLightEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesMap", false)
      } else {
        true
      }
    }
    fun setMapEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesMap", enable)
    }

    fun setMapLayersEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesMapLayers", enable)
    }

    fun isMapLayersEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesMapLayers", false)
      } else {
        // Only level t3 gets map layers without the feature list, the same rule as collision
        // detection below.
        SubscriptionLevel.getLevel() == "t3"
      }
    }

    fun isSearchLightEnabled(): Boolean {
      // By default, this should be on. Only if "features" are enabled should it be turned off.
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesSearchLight", false)
      } else {
        true
      }
    }
    fun setSearchLightEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesSearchLight", enable)
    }
    fun isCollisionDetectionEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesCollisionDetection", false)
      } else {
        return SubscriptionLevel.getLevel() == "t3"
      }
    }
    fun setCollisionDetectionEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesCollisionDetection", enable)
    }
    fun isDataCollectionEnabled(): Boolean {
      return if (isAppFeaturesEnabled()) {
        AppPrefs.getInstance().getBoolean("s24_kFeaturesDataCollection", false)
      } else {
        // Only level t5 turns data collection on without the feature list.
        return SubscriptionLevel.getLevel() == "t5"
      }
    }

    fun setDataCollectionEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesDataCollection", enable)
    }
    /**
     * parseAppFeatures never sets the GSI values, and isGsiEnabled reads its preference whatever
     * the master switch says.
     */
    fun setGsiEnabled(enable: Boolean) {
      AppPrefs.getInstance().putBoolean("s24_kFeaturesGSI", enable)
    }
    fun setGsiContact(contact: String?) {
      AppPrefs.getInstance().putString("s24_kFeaturesGSIContact", contact)
    }
    /**
     * Returns the stored contact string, or null when it is unset or blank, so callers need only
     * test for null.
     */
    fun getGsiContactJson(): String? {
      val gsiContact = AppPrefs.getInstance().getStringValue("s24_kFeaturesGSIContact", "")
      if (gsiContact.isNotBlank()) {
        return AppPrefs.getInstance().getStringValue("s24_kFeaturesGSIContact", "")
      }
      return null
    }

    /**
     * Decodes the stored JSON into IncidentContact, skipping keys the class does not declare, and
     * returns null when no contact is stored.
     */
    fun loadGsiContact(): IncidentContact? {
      val gsiContactJson = getGsiContactJson()
      if (gsiContactJson != null && gsiContactJson.isNotBlank()) {
        val json = Json {
          this.ignoreUnknownKeys = true
        }
        return json.decodeFromString<IncidentContact>(getGsiContactJson().toString())
      }
      return null
    }

    fun isGsiEnabled(): Boolean {
      return AppPrefs.getInstance().getBoolean("s24_kFeaturesGSI", false)
    }

}
