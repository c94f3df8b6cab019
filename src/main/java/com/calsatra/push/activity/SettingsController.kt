/*
 * Builds the settings screen. onCreate shows or hides groups by feature flags and subscription
 * level and loads switches and seek bars from AppSettings. It attaches listeners that write
 * changes back, send analytics events and save through AppUtils2.saveAppSettings; some changes
 * also restart location tracking or shake detection. onResume snapshots the stored settings string
 * and registers a local receiver, and onPause compares that string, posts a tracking state on any
 * difference, then unregisters. While the screen is resumed, "update_ui" and "apply_theme"
 * broadcasts re-sync the controls or apply the theme.
 */
package com.calsatra.push.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calsatra.push.ArimoRegularTextView
import com.calsatra.push.IndexPollInterval
import com.calsatra.push.PollIntervalOption
import com.calsatra.push.PushActions
import com.calsatra.push.R
import com.calsatra.push.ReminderInterval
import com.calsatra.push.SecondsPollInterval
import com.calsatra.push.ShakeDetector
import com.calsatra.push.ShakeInterval
import com.calsatra.push.SensitivityLevel
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.activity.incident.IncidentNotificationSettingsDetailsView
import com.calsatra.push.global.LocationHandler
import com.calsatra.push.global.SubscriptionLevel
import com.calsatra.push.inspection.ActivityLog
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.inspection.FeatureFlags
import com.calsatra.push.utils.AppSettings
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import com.calsatra.push.utils.NotificationHelper
import java.util.Locale
import org.json.JSONObject

class SettingsController : BaseActivity() {
    companion object {
        /**
         * A new filter is built on each registration in onResume. Its two actions are exactly the
         * ones handleBroadcast dispatches.
         */
        private fun createFilter(): IntentFilter {
            return  IntentFilter().apply{
                addAction("update_ui")
                addAction("apply_theme")
            }
        }
    }

    private var localBroadcastManager: LocalBroadcastManager? = null
    private var settingsReceiver: BroadcastReceiver? = null

    /**
     * Snapshot of the "app_settings" preference string, taken in onResume and compared in onPause.
     * onResume always precedes onPause, so the value is set whenever it is read.
     */
    private var cachedSettings: String? = null

    private fun handleBroadcast(intent: Intent) {
        when (intent.action) {
            "update_ui" -> refreshSwitches()
            "apply_theme" -> applyEmergencyTheme()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar()

        // Normal tracking controls its two groups, poll location the poll group, and GSI the
        // incident row. The tier-three group appears only for level "t3".
        with(FeatureFlags) {
            findViewById<View>(R.id.trackingGroup).visibility = if (isNormalTrackingEnabled()) View.VISIBLE else View.GONE
            findViewById<View>(R.id.trackingIntervalGroup).visibility = if (isNormalTrackingEnabled()) View.VISIBLE else View.GONE
            findViewById<View>(R.id.pollGroup).visibility = if (isPollLocationEnabled()) View.VISIBLE else View.GONE
            findViewById<View>(R.id.tierThreeGroup).visibility = if (SubscriptionLevel.getLevel() == "t3") View.VISIBLE else View.GONE
            findViewById<View>(R.id.incidentSettingsRow).visibility = if (isGsiEnabled()) View.VISIBLE else View.GONE

            // The shake rows appear only when both emergency tracking and shake-for-emergency are
            // enabled.
            if (isEmergencyTrackingEnabled()) {
                findViewById<View>(R.id.emergencyGroup).visibility = View.VISIBLE
                findViewById<View>(R.id.shakeGroup).visibility = if (isShakeForEmergencyEnabled()) View.VISIBLE else View.GONE
                findViewById<View>(R.id.shakeSensitivityGroup).visibility = if (isShakeForEmergencyEnabled()) View.VISIBLE else View.GONE
            } else {
                findViewById<View>(R.id.emergencyGroup).visibility = View.GONE
                findViewById<View>(R.id.shakeGroup).visibility = View.GONE
                findViewById<View>(R.id.shakeSensitivityGroup).visibility = View.GONE
            }
        }

        // changed records whether the latest change came from the user. Progress set by
        // bindTrackingInterval leaves it false, so no restart or save follows.
        // AppSettings.trackingIntervalSeconds is still written on every change, including
        // programmatic ones.
        findViewById<SeekBar>(R.id.trackingIntervalSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var changed = false

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                changed = fromUser

                val interval = PollIntervalOption(progress)
                AppSettings.trackingIntervalSeconds = interval.getSeconds()
                findViewById<ArimoRegularTextView>(R.id.trackingIntervalText).text = interval.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) { }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (changed) {
                    // While an emergency is active, a new normal interval is stored but
                    // tracking is not restarted.
                    if (AppSettings.trackingEnabled && !Smart24.isEmergencyActive()) {
                        restartLocationTracking()
                    }
                    AppUtils2.saveAppSettings()
                }
            }
        })

        // Follows the same pattern as the tracking bar. Progress set by bindEmergencyInterval also
        // writes AppSettings.emergencyIntervalSeconds, using the seconds that IndexPollInterval
        // gives for the index SecondsPollInterval chose. Restart and save happen only after a user
        // drag.
        findViewById<SeekBar>(R.id.emergencyIntervalSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var changed = false

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                changed = fromUser

                val interval = IndexPollInterval(progress)
                AppSettings.emergencyIntervalSeconds = interval.getSeconds()
                findViewById<ArimoRegularTextView>(R.id.emergencyIntervalText).text = interval.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (changed) {
                    // The emergency interval restarts tracking only while an emergency is
                    // active.
                    if (Smart24.isEmergencyActive()) {
                        restartLocationTracking()
                    }
                    AppUtils2.saveAppSettings()
                }
            }
        })

        findViewById<SeekBar>(R.id.shakeSensitivitySeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var changed = false
            private var levelName: String = ""
            private var value = 0f

            // Unlike the interval bars, a progress change here only caches the threshold and the
            // lowercase name. Nothing is stored until a user drag ends, so bindShakeLevelName
            // writes no settings.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                changed = fromUser

                val sensitivity = SensitivityLevel(progress)

                value = sensitivity.getThreshold()
                levelName = sensitivity.toString().lowercase(Locale.getDefault())

                findViewById<ArimoRegularTextView>(R.id.shakeSensitivityText).text = sensitivity.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) { }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (changed) {
                    AppSettings.shakeLevel = levelName
                    BaseActivity.sharedPreferenceManager.putFloat("shake_intensity", value)

                    // A running detector is stopped and started again with the intensity from
                    // Smart24. When the shake switch is off, nothing is started.
                    if (findViewById<Switch>(R.id.shakeSwitch).isChecked()) {
                        ShakeDetector.stop()
                        startShakeDetection()
                    }
                    AppUtils2.saveAppSettings()
                }
            }
        })

        // Initial states are set before any switch listener is attached, so these assignments
        // write no settings and send no events.
        findViewById<Switch>(R.id.trackingSwitch).apply {
            isChecked = AppSettings.trackingEnabled
        }

        findViewById<Switch>(R.id.vehicleServicesSwitch).apply {
            isChecked = AppUtils.helper.isGallevoPermitted()
        }

        findViewById<Switch>(R.id.pollSwitch).apply {
            isChecked = AppSettings.pollingEnabled
        }

        findViewById<Switch>(R.id.shakeSwitch).apply {
            isChecked = AppSettings.shakeEnabled
        }

        // The permitted flag is written first on every toggle, and an analytics event is sent on
        // every toggle.
        findViewById<Switch>(R.id.vehicleServicesSwitch).setOnCheckedChangeListener { _, isChecked ->
            AppUtils.helper.setGallevoPermitted(isChecked)

            if (isChecked) {
                if(!NotificationHelper.hasActivityRecognitionPermission(this)) {
                    // The on and permitted flags are set here only when isAlertGallevoAccessed
                    // returns true. HomeController opens either way whenever activity recognition
                    // permission is missing.
                    if (AppUtils.helper.isAlertGallevoAccessed()) {
                        AppUtils.helper.setGallevoOn(true)
                        AppUtils.helper.setGallevoPermitted(true)
                    }
                    startActivity(Intent(this, HomeController::class.java))
                }
            }

            val action = if(isChecked) {
                AnalyticsEvent.EnabledVehicleServices
            } else {
                AnalyticsEvent.DisabledVehicleServices
            }

            EventRequest(action).send()
        }

        findViewById<Switch>(R.id.trackingSwitch).setOnCheckedChangeListener { _, isChecked ->
            val currentTime = AppUtils.helper.getServerTimeSeconds()

            val activityLog = if (isChecked) {
                AppSettings.trackingEnabled = true

                EventRequest(AnalyticsEvent.EnabledTracking).send()

                // Turning tracking on restarts it only outside an emergency, and turning it off
                // triggers no restart here. Both paths log an activity entry and save.
                if (!Smart24.isEmergencyActive()) {
                    restartLocationTracking()
                }

                ActivityLog(ActivityLog.ActivityType.TRACKING_ON, currentTime.toInt(), null)

            } else {
                AppSettings.trackingEnabled = false

                EventRequest(AnalyticsEvent.DisabledTracking).send()

                ActivityLog(ActivityLog.ActivityType.TRACKING_OFF, currentTime.toInt(), null)
            }

            Smart24.getDatabase().insertActivity(activityLog)
            AppUtils2.saveAppSettings()
        }

        findViewById<Switch>(R.id.pollSwitch).setOnCheckedChangeListener { _, isChecked ->
            AppSettings.pollingEnabled = isChecked
            AppUtils2.saveAppSettings()
            val action = if(isChecked) {
                AnalyticsEvent.EnabledPoll
            } else {
                AnalyticsEvent.DisabledPoll
            }

            EventRequest(action).send()
        }

        findViewById<Switch>(R.id.shakeSwitch).setOnCheckedChangeListener { _, isChecked ->
            val action = if (isChecked && ShakeDetector.isSupported(applicationContext)) {
                AppSettings.shakeEnabled = true
                BaseActivity.sharedPreferenceManager.putBoolean("shake_on", true)

                ShakeDetector.stop()
                startShakeDetection()

                AnalyticsEvent.EnabledShakeForEmergency

            } else {
                AppSettings.shakeEnabled = false
                BaseActivity.sharedPreferenceManager.putBoolean("shake_on", false)

                ShakeDetector.stop()

                AnalyticsEvent.DisabledShakeForEmergency
            }

            EventRequest(action).send()
            AppUtils2.saveAppSettings()
        }

        // These run after the seek bar listeners are attached. Any progress change here reaches
        // onProgressChanged with fromUser false, and the interval bars then rewrite their stored
        // seconds from the chosen index.
        bindTrackingInterval(AppSettings.trackingIntervalSeconds)
        bindEmergencyInterval(AppSettings.emergencyIntervalSeconds)
        bindShakeLevelName(AppSettings.shakeLevel)

        // Locked settings disable their control but keep its displayed value.
        if (AppSettings.trackingLocked) {
            findViewById<Switch>(R.id.trackingSwitch).isEnabled = false
        }

        if (AppSettings.pollingLocked) {
            findViewById<Switch>(R.id.pollSwitch).isEnabled = false
        }

        if (AppSettings.trackingIntervalLocked) {
            findViewById<SeekBar>(R.id.trackingIntervalSeekBar).isEnabled = false
        }

        if (AppSettings.emergencyIntervalLocked) {
            findViewById<SeekBar>(R.id.emergencyIntervalSeekBar).isEnabled = false
        }

        // These run after the listeners are attached, so unchecking the tracking switch runs its
        // listener like a user toggle. Tracking is stored as off, an event and an activity log
        // entry are written, and settings are saved. The vehicle services listener likewise runs
        // if that switch was on.
        if (!NotificationHelper.isLocationEnabledAndPermitted(this)) {
            findViewById<Switch>(R.id.trackingSwitch).isChecked = false

            findViewById<Switch>(R.id.vehicleServicesSwitch).isChecked = false

            findViewById<Switch>(R.id.trackingSwitch).isEnabled = false

            findViewById<Switch>(R.id.vehicleServicesSwitch).isEnabled = false
        }

        if (!NotificationHelper.hasActivityRecognitionPermission(this)) {
            // Unchecking here also runs the vehicle services listener, which stores the permitted
            // flag as false and sends the disabled event. The switch itself stays enabled.
            findViewById<Switch>(R.id.vehicleServicesSwitch).isChecked = false
        }

        findViewById<View>(R.id.incidentSettingsRow).setOnClickListener {
            startActivity(Intent(this, IncidentNotificationSettingsDetailsView::class.java))
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this)

        // The receiver is created once here but is registered only between onResume and onPause.
        settingsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleBroadcast(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Reads the same preference with the same default as onResume, so an untouched screen
        // yields identical strings.
        val currentSettings = BaseActivity.sharedPreferenceManager.getString("app_settings", AppUtils2.getDefaultSettings().toString())

        val oldSettingsJson = JSONObject(cachedSettings!!)
        val newSettingsJson = JSONObject(currentSettings)

        // JSONObject does not override equals, so the serialized forms are compared
        if (oldSettingsJson.toString() != newSettingsJson.toString()) {
            PushActions.postTrackingState(false)
        }

        // Unregisters the receiver registered in onResume, keeping the two calls paired.
        localBroadcastManager!!.unregisterReceiver(settingsReceiver!!)
    }

    override fun onResume() {
        // Taken before registration and before super.onResume, so onPause detects changes made
        // while this screen is in the foreground.
        cachedSettings = BaseActivity.sharedPreferenceManager.getString("app_settings", AppUtils2.getDefaultSettings().toString())

        applyEmergencyTheme()

        localBroadcastManager!!.registerReceiver(settingsReceiver!!, createFilter())

        super.onResume()
    }

    /**
     * Maps stored seconds to a bar index with SecondsPollInterval, while the bar's listener maps
     * back with IndexPollInterval. Both must agree on the same index order for a stored value to
     * survive a rebind.
     */
    private fun bindEmergencyInterval(seconds: Int) {
        val interval = SecondsPollInterval(seconds)

        findViewById<SeekBar>(R.id.emergencyIntervalSeekBar).progress = interval.getIndex()
        findViewById<ArimoRegularTextView>(R.id.emergencyIntervalText).text = interval.toString()
    }

    /**
     * Uses ReminderInterval to find the index, while the tracking bar's listener converts indices
     * back with PollIntervalOption. Both must use the same scale for a stored value to survive a
     * rebind.
     */
    private fun bindTrackingInterval(seconds: Int) {
        val interval = ReminderInterval(seconds)

        findViewById<SeekBar>(R.id.trackingIntervalSeekBar).progress = interval.getUnitIndex()
        findViewById<ArimoRegularTextView>(R.id.trackingIntervalText).text = interval.toString()
    }

    private fun bindShakeLevelName(level: String) {
        // The level name is lowercased before lookup, matching the lowercase form the sensitivity
        // listener stores.
        val name = level.lowercase(Locale.getDefault())
        val interval = ShakeInterval(name)

        findViewById<SeekBar>(R.id.shakeSensitivitySeekBar).progress = interval.levelIndex()
        findViewById<ArimoRegularTextView>(R.id.shakeSensitivityText).text = interval.toString()
    }

    /**
     * Shared by the two interval bars and the tracking switch. A "tracking" report is sent before
     * the location request is updated.
     */
    private fun restartLocationTracking() {
        PushActions.sendReport("tracking")

        LocationHandler.instance.updateLocationRequest()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.tracking_app_bar)
        toolbar.findViewById<TextView>(R.id.toolbar_title).apply {
            typeface = TypefaceLoader.getBoldTypeface()
            setText(R.string.settings)
        }

        setSupportActionBar(toolbar)

        // setSupportActionBar has just installed the toolbar, so supportActionBar is non-null
        // here.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun startShakeDetection() {
        // Uses the intensity from Smart24.getShakeIntensity() rather than the value cached by the
        // sensitivity listener.
        ShakeDetector.startWithOptions(
            Smart24.getInstance(),
            Smart24.getShakeIntensity(),
            2000
        )
    }

    /**
     * Runs on an "update_ui" broadcast to bring every control back in line with AppSettings.
     * Setting isChecked runs a switch's listener whenever its state actually changes, so a refresh
     * can send events and save settings.
     */
    private fun refreshSwitches() {
        val tracking = findViewById<Switch>(R.id.trackingSwitch)
        tracking.isChecked = AppSettings.trackingEnabled

        val polling = findViewById<Switch>(R.id.pollSwitch)
        polling.isChecked = AppSettings.pollingEnabled

        val shake = findViewById<Switch>(R.id.shakeSwitch)
        shake.isChecked = AppSettings.shakeEnabled

        tracking.isEnabled = !AppSettings.trackingLocked
        polling.isEnabled = !AppSettings.pollingLocked

        findViewById<SeekBar>(R.id.trackingIntervalSeekBar).isEnabled = !AppSettings.trackingIntervalLocked

        findViewById<SeekBar>(R.id.emergencyIntervalSeekBar).isEnabled = !AppSettings.emergencyIntervalLocked

        shake.isEnabled = !AppSettings.shakeLocked

        // Rebinding the bars can rewrite the interval seconds through their listeners, just as in
        // onCreate.
        bindTrackingInterval(AppSettings.trackingIntervalSeconds)
        bindEmergencyInterval(AppSettings.emergencyIntervalSeconds)
        bindShakeLevelName(AppSettings.shakeLevel)
    }
}
