package com.calsatra.push

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calsatra.push.global.LocationHandler
import com.calsatra.push.global.ReportSender
import com.calsatra.push.inspection.ActivityLog
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import com.calsatra.push.utils.NotificationHelper
import com.gallevo.sdk.AccidentInfo
import com.gallevo.sdk.AnalyzedDriveInfo
import com.gallevo.sdk.DriveInfo
import com.gallevo.sdk.DriveResumeData
import com.gallevo.sdk.DriveStartData
import com.gallevo.sdk.EstimatedDriveInfo
import com.gallevo.sdk.GallevoConfiguration
import com.gallevo.sdk.GallevoDriveDetectionMode
import com.gallevo.sdk.GallevoDriveType
import com.gallevo.sdk.GallevoEventType
import com.gallevo.sdk.detection.GallevoImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's side of the drive-detection SDK: turns detection on and off, keeps the drives it
 * reports as trips for the trip list, and runs the collision countdown after an accident, at the
 * end of which (or at the user's word) the monitoring team is alerted.
 */
class DriveManager private constructor(private val context: Context) {

    fun onDriveStarted(startInfo: DriveStartData) {
        AppUtils2.logDebug(tag, "Drive started: " + startInfo.driveId)
        setDriving(true)
    }

    /**
     * A drive that went on after a stop.
     */
    fun onDriveResumed(resumeData: DriveResumeData) {
        AppUtils2.logDebug(tag, "Drive resumed: " + resumeData.driveId)
        setDriving(true)
    }

    fun onDriveEnded(driveInfo: EstimatedDriveInfo) {
        setDriving(false)
        storeTrip(driveInfo)
    }

    /**
     * The analysed drive replaces the estimate stored at its end, now with its events.
     */
    fun onDriveAnalyzed(driveInfo: AnalyzedDriveInfo) {
        storeTrip(driveInfo)
    }

    fun onLocationPermissionChanged(granted: Boolean) {
        AppUtils2.logDebug(tag, "Drive detection location permission granted: $granted")
        if (!granted) {
            NotificationHelper.showMessage(null, context.getString(R.string.drive_detection_needs_location))
        }
    }

    /**
     * Starts the countdown: the collision screen shows the seconds left, and when none are left
     * the monitoring team is alerted.
     */
    fun onAccidentDetected(info: AccidentInfo) {
        Handler(Looper.getMainLooper()).post {
            countdownTimer?.cancel()
            accidentInfo = info
            adminAlerted = false
            val timer = object : CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    val intent = Intent("kNotificationCollisionRemainingTime")
                    intent.putExtra("remainingSeconds", (millisUntilFinished + 999) / 1000)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }

                override fun onFinish() {
                    countdownTimer = null
                    alertAdmin(false)
                }
            }
            countdownTimer = timer
            timer.start()
            if (ApplicationState.instance.isInForeground()) {
                val intent = Intent(context, com.calsatra.push.activity.CollisionController::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    private fun setDriving(driving: Boolean) {
        AppPrefs.getInstance().putBoolean(KEY_DRIVING, driving)
        // The home screen shows or hides its driving banner on these.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(if (driving) "drive_start" else "drive_end"))
    }

    /**
     * A trip as the trip list reads it: a GeoJSON feature with the route, the times (epoch ms
     * text), distance, speeds and the drive's events. Drives the SDK found invalid are not kept.
     */
    private fun storeTrip(driveInfo: DriveInfo) {
        if (driveInfo.driveType == GallevoDriveType.INVALID) {
            return
        }
        val coordinates = JSONArray()
        for (waypoint in driveInfo.waypoints) {
            coordinates.put(JSONArray().put(waypoint.accuracy.longitude).put(waypoint.accuracy.latitude))
        }
        val events = JSONArray()
        for (event in driveInfo.events) {
            val location = event.startLocation ?: continue
            events.put(JSONObject()
                    .put("event_type", eventTypeName(event.type))
                    .put("event_latitude", location.latitude)
                    .put("event_longitude", location.longitude)
                    .put("event_start_time", event.startTime.toString())
                    .put("event_end_time", event.endTime.toString()))
        }
        val properties = JSONObject()
                .put("started_at", driveInfo.startTimeMillis.toString())
                .put("finished_at", driveInfo.endTimeMillis.toString())
                .put("distance", driveInfo.distanceMeters)
                .put("average_speed", driveInfo.averageSpeed)
                .put("max_speed", driveInfo.maxSpeed)
        val feature = JSONObject()
                .put("type", "Feature")
                .put("properties", properties)
                .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordinates))
                .put("drive_events", events)
        val trip = JSONObject().put("type", "FeatureCollection").put("features", JSONArray().put(feature)).toString()

        val database = Smart24.getDatabase()
        if (database.getTripDetails(driveInfo.driveId).isEmpty()) {
            database.saveTrip(driveInfo.driveId, trip)
        } else {
            database.updateTrip(driveInfo.driveId, trip)
        }
    }

    /**
     * The trip screen knows the phone events as one kind, PHONE_USE.
     */
    private fun eventTypeName(type: GallevoEventType?): String = when (type) {
        GallevoEventType.PHONE_HANDLING, GallevoEventType.PHONE_SCREEN_INTERACTION -> "PHONE_USE"
        null -> ""
        else -> type.name
    }

    companion object {
        private val tag: String = DriveManager::class.java.simpleName
        private const val KEY_DETECTION_ENABLED = "drive_detection_enabled"
        private const val KEY_DRIVING = "drive_in_progress"
        private const val COUNTDOWN_SECONDS = 15

        private var instance: DriveManager? = null
        private var accidentInfo: AccidentInfo? = null
        private var adminAlerted = false
        private var countdownTimer: CountDownTimer? = null

        @Synchronized
        fun getInstance(context: Context): DriveManager {
            return instance ?: DriveManager(context.applicationContext).also { instance = it }
        }

        /**
         * Sets the SDK up for this driver (the tracker id) with automatic detection, or turns
         * automatic detection back on when it is set up already.
         */
        fun startDriveDetection() {
            val context = Smart24.getAppContext()
            AppPrefs.getInstance().putBoolean(KEY_DETECTION_ENABLED, true)
            if (GallevoImpl.isSetup(context)) {
                GallevoImpl.setDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_ON) { result ->
                    AppUtils2.logDebug(tag, "Drive detection mode: " + result.isSuccess)
                }
                return
            }
            val configuration = GallevoConfiguration(context.getString(R.string.gallevo_sdk_key),
                    AppUtils.helper.getTrackerId(), GallevoDriveDetectionMode.AUTO_ON)
            GallevoImpl.setupWithCallback(context, configuration, DriveBroadcastReceiver::class.java,
                    DriveNotificationProvider::class.java) { result ->
                AppUtils2.logDebug(tag, "Drive detection setup: " + result.isSuccess + " " + result.message)
                if (!result.isSuccess) {
                    AppPrefs.getInstance().putBoolean(KEY_DETECTION_ENABLED, false)
                }
            }
        }

        fun stopDriveDetection() {
            AppPrefs.getInstance().putBoolean(KEY_DETECTION_ENABLED, false)
            AppPrefs.getInstance().putBoolean(KEY_DRIVING, false)
            GallevoImpl.teardown(Smart24.getAppContext()) { result ->
                AppUtils2.logDebug(tag, "Drive detection stopped: " + result.isSuccess)
            }
        }

        /**
         * Whether the SDK is set up and detecting.
         */
        fun isDriveDetectionActive(): Boolean = GallevoImpl.isSetup(Smart24.getAppContext())

        /**
         * Whether the app has turned drive detection on (and not off since).
         */
        fun isDriveDetectionEnabled(): Boolean = AppPrefs.getInstance().getBoolean(KEY_DETECTION_ENABLED, false)

        fun isDriving(): Boolean = AppPrefs.getInstance().getBoolean(KEY_DRIVING, false)

        /**
         * The accident whose countdown runs, or null when there is none.
         */
        fun getAccidentInfo(): AccidentInfo? = accidentInfo

        fun setAdminAlerted(alerted: Boolean) {
            if (alerted) {
                alertAdmin(true)
            } else {
                adminAlerted = false
            }
        }

        /**
         * Sends the collision report to the monitoring team (once per accident), from the user
         * (manual) or at the end of the countdown, and ends the countdown.
         */
        fun alertAdmin(manual: Boolean) {
            val info = accidentInfo ?: return
            countdownTimer?.cancel()
            countdownTimer = null
            if (!adminAlerted) {
                adminAlerted = true
                val location = info.position?.let {
                    val accidentLocation = Location("accident")
                    accidentLocation.latitude = it.latitude
                    accidentLocation.longitude = it.longitude
                    accidentLocation.time = info.timestampMillis
                    accidentLocation
                } ?: LocationHandler.lastLocation
                if (location != null) {
                    val properties = JSONObject()
                            .put("manual", manual)
                            .put("confidence", info.confidence?.name ?: "")
                            .put("severity", info.severity)
                            .put("collision_time", info.timestampMillis)
                    ReportSender.Companion.sendLocationReport(location, "collision", null, properties)
                }
                val type = if (manual) ActivityLog.ActivityType.COLLISION_MANUAL_SENT else ActivityLog.ActivityType.COLLISION_AUTO_SENT
                Smart24.getDatabase().insertActivity(ActivityLog(type, AppUtils.helper.getServerTimeSeconds().toInt(), null))
            }
            endCollision()
        }

        /**
         * The user is fine: nobody is alerted.
         */
        fun cancelCollision() {
            if (accidentInfo == null) return
            countdownTimer?.cancel()
            countdownTimer = null
            Smart24.getDatabase().insertActivity(ActivityLog(ActivityLog.ActivityType.COLLISION_CANCELLED,
                    AppUtils.helper.getServerTimeSeconds().toInt(), null))
            endCollision()
        }

        private fun endCollision() {
            accidentInfo = null
            NotificationHelper.cancelCollisionNotification()
            LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(Intent("kNotificationCollisionEnded"))
        }
    }
}
