/*
 * Handles the app's user-facing alerts: permission and settings checks, dialogs that open system
 * settings pages, Android notification channels, and notifications for drive status, geofences,
 * collisions, priority messages and a message inbox. All of it runs through the singleton
 * NotificationHelper, which looks up a NotificationManager from the application context on each
 * call instead of keeping one. On Android O and later, createNotificationChannels should run
 * before any notification is posted, because the builders name channel ids that it creates; only
 * the Main channel is created on demand. The only mutable state is notifiedMessages, which
 * showInboxNotification appends to and clearAllNotifications empties, together with a count kept
 * through AppUtils.helper. Fixed notification ids decide which posts replace each other: 0 for
 * tier change, 1 for inbox and geofence, 2 for collision and 101 for main.
 */
package com.calsatra.push.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.calsatra.push.ApplicationState
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.activity.CollisionController
import com.calsatra.push.activity.HomeController
import com.calsatra.push.activity.NotificationActivity
import com.calsatra.push.global.CollisionBroadcastReceiver
import java.util.Random

/**
 * Singleton object, so notifiedMessages is one list shared by every caller in the process and
 * lasts as long as the process does.
 */
@SuppressLint("MissingPermission")
object NotificationHelper {

    /**
     * Holds every message shown in the inbox notification since the last clearAllNotifications.
     * The inbox rebuilds its lines from this whole list on each post.
     */
    private val notifiedMessages = ArrayList<String>()

    /**
     * Returns false only in one case: power save mode is on, the device runs M or later, and the
     * app is not exempt from battery optimizations. For example, when power save is off the result
     * is true whatever the exemption state is.
     */
    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = context.packageName

        // Outside power save mode, optimizations are treated as not blocking the app, so no
        // exemption check is done.
        if (powerManager.isPowerSaveMode) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                powerManager.isIgnoringBatteryOptimizations(packageName)
            } else {
                true
            }
        } else {
            return true
        }
    }

    /**
     * True only when the system location mode is not OFF and at least one of coarse or fine
     * location permission is granted.
     */
    fun isLocationEnabledAndPermitted(context: Context): Boolean {
        val locationMode: Int

        // LOCATION_MODE is read without a default, so a missing setting throws. The method catches
        // that case and reports false.
        try {
            locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: SettingNotFoundException) {
            e.printStackTrace()
            return false
        }

        val locationOff = locationMode == Settings.Secure.LOCATION_MODE_OFF
        val hasCoarseLocationPermission = isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val hasFineLocationPermission = isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        return !locationOff && (hasCoarseLocationPermission || hasFineLocationPermission)
    }

    fun hasCallPhonePermission(context: Context) = isPermissionGranted(context, Manifest.permission.CALL_PHONE)

    /**
     * ACTIVITY_RECOGNITION became a runtime permission in Q. Before Q the method returns true,
     * because there is nothing to request.
     */
    fun hasActivityRecognitionPermission(context: Context): Boolean {
        if (AppUtils.helper.isAndroidQOrLater()) {
            return isPermissionGranted(context, Manifest.permission.ACTIVITY_RECOGNITION)
        }
        return true
    }

    /**
     * The Settings button opens this app's details page, not the system location screen. Cancel
     * only closes the dialog.
     */
    fun showLocationServicesDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("Location Services Required")
            .setMessage("This app needs high accuracy location mode in order to keep you safe. To continue using Smart24, please tap Open Settings to change this.")
            .setPositiveButton("Settings") { di, i -> onLocationSettingsClicked(context, di, i) }
            .setNegativeButton("Cancel", null).show()
    }

    fun showBackgroundLocationDialog(context: Context) {
        val state = AppUtils.helper
        // All three conditions must hold: Q or later (where background location is a separate
        // permission), the permission not yet granted, and the stored isAlertLocationAccessed flag
        // set. Otherwise nothing is shown.
        if (state.isAndroidQOrLater() && !isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) && state.isAlertLocationAccessed()) {

            AlertDialog.Builder(context)
                .setTitle("Allow background location access")
                .setMessage("Please open settings below, then tap Permissions then Location and change to Allow all the time.")
                .setPositiveButton("Settings") { di, i -> onBackgroundLocationSettingsClicked(context, di, i) }
                .setNegativeButton("Cancel") { di, i -> ignoreDialogClick(di, i) }.show()

        }
    }

    /**
     * Null title falls back to "SMART24" and null message to an empty string. The foreground state
     * from ApplicationState then picks the snackbar or the inbox notification.
     */
    fun showMessage(title: String?, message: String?) {
        val resolvedTitle = title ?: "SMART24"
        val resolvedMessage = message ?: ""
        val state = ApplicationState.instance
        if (state.isInForeground()) {
            // app is in foreground, so show in snackbar
            showMessageSnackbar(resolvedMessage)
        } else {
            // app is in background, so show message in notification
            showInboxNotification(resolvedTitle, resolvedMessage)
        }
    }

    /**
     * Reads the mode through the application context's resolver but builds the dialog with the
     * given context. The dialog has no Cancel button, only Settings.
     */
    fun showHighAccuracyDialog(context: Context) {
        // if high accuracy location mode is off, alert location high accuracy dialog
        val accurateMode = Settings.Secure.getInt(Smart24.getAppContext().contentResolver, Settings.Secure.LOCATION_MODE)

        // Shown only when the mode is something other than high accuracy and AppUtils.helper
        // reports isAlertLocationSkipped. Both must be true.
        if (accurateMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY && AppUtils.helper.isAlertLocationSkipped()) {
            AlertDialog.Builder(context)
                .setTitle("High accuracy location needed")
                .setMessage("This app needs high accuracy location mode in order to keep you safe. To continue using Smart24, please tap Settings to change this.")
                .setPositiveButton("Settings") { di, i -> onHighAccuracySettingsClicked(context, di, i) }.show()
        }
    }

    fun showActivityRecognitionDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("Activity Recognition Required")
            .setMessage(context.getString(R.string.activity_recognition_perm_desc_settings))
            .setPositiveButton("Settings") { di, i -> onActivityRecognitionSettingsClicked(context, di, i) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Cancel does not just close the dialog. It goes on to showPendingHomeDialog, which may open
     * the permissions dialog of HomeController.
     */
    fun showBatteryOptimizationDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("Please Ignore Battery Optimizations")
            .setMessage(context.getString(R.string.battery_opt_desc_settings))
            .setPositiveButton("Settings") { di, i -> onBatteryOptimizationSettingsClicked(context, di, i) }
            .setNegativeButton("Cancel") { di, i -> showPendingHomeDialog(di, i) }.show()
    }

    /**
     * Each helper does nothing below Android O. Recreating a channel that already exists keeps its
     * user-visible importance, so changing an importance here does not affect installs that
     * already have the channel.
     */
    fun createNotificationChannels() {
        createForegroundChannels()
        createDefaultChannel()
        createGeofenceChannel()
        createCollisionChannel()
    }

    /**
     * Opens NotificationActivity. Request code 0 with a different target component keeps this
     * PendingIntent apart from the HomeController and CollisionController ones that also use code
     * 0.
     */
    fun getNotificationActivityIntent(): PendingIntent {
        val appContext = Smart24.getAppContext()
        val intent = Intent(appContext, NotificationActivity::class.java)
        return PendingIntent.getActivity(appContext, 0, intent, 0)
    }

    /**
     * Returns the live list, not a copy, so the caller sees later additions and clears.
     */
    fun getPendingMessages(): ArrayList<String> {
        return notifiedMessages
    }

    /**
     * Ongoing and not auto-cancelled, so a swipe or a tap does not remove it. On O and later the
     * Main channel is created on every call, and it is quiet: low importance and no badge.
     */
    fun createMainNotification(title: String, message: String, pendingIntent: PendingIntent): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mainChannel = NotificationChannel("Main", "Main", NotificationManager.IMPORTANCE_LOW)
            mainChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mainChannel.setShowBadge(false)
            getNotificationManager().createNotificationChannel(mainChannel)
        }

        val notification = NotificationCompat.Builder(Smart24.getAppContext(), "Main")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build()
        // The string "service" equals Notification.CATEGORY_SERVICE, the same category the other
        // builders set through the constant.
        notification.category = "service"
        return(notification)
    }

    /**
     * This and the next two builders post to the Foreground channel, which
     * createForegroundChannels makes with IMPORTANCE_MIN, and they use the caller's context. They
     * differ only in alert settings and text.
     */
    fun createDriveInProgressNotification(context: Context): Notification {
        val notification = NotificationCompat.Builder(context, "Foreground")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("SMART24")
            .setContentText(context.getString(R.string.drive_in_progress))
            .build()
        notification.category = "service"
        return(notification)
    }

    /**
     * setDefaults(0) turns off sound, vibration and lights, and PRIORITY_MIN keeps the
     * notification low on pre-O devices, where there is no channel importance.
     */
    fun createDetectingDriveNotification(context: Context): Notification {
        // uses the Foreground channel
        val notification = NotificationCompat.Builder(context, "Foreground")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("SMART24")
            .setDefaults(0)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentText("Detecting possible drive.")
            .build()
        notification.category = "service"
        return notification
    }

    /**
     * setOnlyAlertOnce lets a caller repost this under the same id to refresh it, and the alert
     * fires only on the first post.
     */
    fun createDriveInProgressQuietNotification(context: Context): Notification {
        val notification = NotificationCompat.Builder(context, "Foreground")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("SMART24")
            .setOnlyAlertOnce(true)
            .setContentText(context.getString(R.string.drive_in_progress))
            .build()
        notification.category = "service"
        return notification
    }

    /**
     * Three steps that keep the inbox consistent. The message list is emptied, every notification
     * this app posted is cancelled, and the stored count goes back to 0, so the next inbox post
     * starts again at "1 message".
     */
    fun clearAllNotifications() {
        notifiedMessages.clear()
        val manager = Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
        AppUtils.helper.setNotifCount(0)
    }

    /**
     * Posted under id 1, the same id as the inbox notification, so each replaces the other. A tap
     * opens HomeController through getNotificationClickIntent.
     */
    fun showGeofenceNotification(title: String, message: String) {
        val notification = NotificationCompat.Builder(Smart24.getAppContext(), "Geofence")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(getNotificationClickIntent(Smart24.getAppContext()))
            .build()
        notification.category = Notification.CATEGORY_SERVICE
        val manager = Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(1, notification)
    }

    /**
     * Posts a high-priority notification with two broadcast actions to CollisionBroadcastReceiver.
     * A tap on the body starts CollisionController.
     */
    fun showCollisionAlert(title: String, message: String) {
        val context = Smart24.getAppContext()
        // Activity to show when notification is tapped
        val intent = Intent(context, CollisionController::class.java)
        // CLEAR_TASK together with NEW_TASK removes the app's existing task, so
        // CollisionController starts as the only activity in it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        val collisionIntent = PendingIntent.getActivity(context, 0, intent, 0)

        // Both broadcasts use request code 0 but different actions. Because the action takes part
        // in PendingIntent matching, they stay two separate PendingIntents.
        val alertAdminIntent = Intent(context, CollisionBroadcastReceiver::class.java)
        alertAdminIntent.action = "ACTION_ALERT_ADMIN"
        val alertAdminPendingIntent = PendingIntent.getBroadcast(context, 0, alertAdminIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val cancelCollisionIntent = Intent(context, CollisionBroadcastReceiver::class.java)
        cancelCollisionIntent.action = "ACTION_CANCEL_COLLISION"
        // FLAG_CANCEL_CURRENT invalidates any cancel PendingIntent handed out before and makes a
        // new one. FLAG_UPDATE_CURRENT on the admin intent reuses the existing one.
        val cancelCollisionPendingIntent = PendingIntent.getBroadcast(context, 0, cancelCollisionIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val icon = BitmapFactory.decodeResource(Smart24.getAppContext().resources, R.drawable.ic_emergency)

        val notification = NotificationCompat.Builder(context, "channelCollisionDetected")
            .setSmallIcon(R.drawable.ic_notif)
            .setLargeIcon(icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(R.drawable.ic_collision, context.getString(R.string.alert_admin_cancel), cancelCollisionPendingIntent)
            .addAction(R.drawable.ic_collision, context.getString(R.string.alert_admin), alertAdminPendingIntent)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary)) // small icon color
            .setContentIntent(collisionIntent)
            .build()
        notification.category = Notification.CATEGORY_SERVICE
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Fixed id 2, so a second alert replaces the first, and cancelCollisionNotification can
        // remove it without being given an id.
        val notificationId = CollisionNotificationId
        manager.notify(notificationId, notification)
    }

    fun cancelCollisionNotification() {
        cancelNotification(CollisionNotificationId)
    }

    /**
     * Unlike showMessage, this always posts a notification, even in the foreground, and it does
     * not touch the inbox list or count.
     */
    fun showPriorityNotification(title: String?, message: String?) {
        val resolvedTitle = title ?: "SMART24"
        val resolvedMessage = message ?: ""
        val manager = Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(Smart24.getAppContext(), "Default")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(resolvedTitle)
            .setContentText(resolvedMessage)
            .setStyle(NotificationCompat.BigTextStyle().bigText(resolvedMessage))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // nextInt(8999) gives 0 to 8998, so ids fall in 1000 to 9998 and never clash with the
        // fixed ids 0, 1, 2 or 101. Two calls may still draw the same id by chance, and then the
        // later post replaces the earlier one.
        val id = Random().nextInt(8999) + 1000
        manager.notify(id, notification)
    }

    /**
     * Always posts under MAIN_NOTIFICATION_ID, so each call updates the one ongoing main
     * notification in place rather than adding a new one.
     */
    fun showMainNotification(message: String) {
        val manager = Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mainNotification = createMainNotification("SMART24", message, getNotificationActivityIntent())
        manager.notify(MAIN_NOTIFICATION_ID, mainNotification)
    }

    fun showTierChangedNotification() {
        val appContext = Smart24.getAppContext()
        val builder = NotificationCompat.Builder(appContext, "Default")
            .setSmallIcon(R.drawable.ic_smart24_notif)
            .setContentTitle("SMART24")
            .setContentText(appContext.getString(R.string.tier_changed_to) + AppUtils2.getSubscriptionName())

        val intent = Intent(appContext, HomeController::class.java)
        intent.putExtra("tier_change", true)
        // Request code 1 keeps this PendingIntent apart from the HomeController one used by the
        // inbox and geofence notifications, so the tier_change extra is kept.
        val pendingIntent = PendingIntent.getActivity(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(pendingIntent)
        val manager = Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 0 is used only here, so a new tier change replaces the previous one and leaves the
        // other notifications alone.
        manager.notify(0, builder.build())
    }

    private fun getNotificationManager(): NotificationManager {
        val context = Smart24.getAppContext()
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The four handlers below all open this app's details page through createAppSettingsIntent.
     * The dialog and button index are ignored.
     */
    private fun onLocationSettingsClicked(context: Context, di: DialogInterface?, i: Int) {
        context.startActivity(createAppSettingsIntent(context))
    }

    private fun onHighAccuracySettingsClicked(context: Context, di: DialogInterface?, i: Int) {
        context.startActivity(createAppSettingsIntent(context))
    }

    private fun onActivityRecognitionSettingsClicked(context: Context, di: DialogInterface?, i: Int) {
        context.startActivity(createAppSettingsIntent(context))
    }

    private fun onBackgroundLocationSettingsClicked(context: Context, di: DialogInterface?, i: Int) {
        context.startActivity(createAppSettingsIntent(context))
    }

    /**
     * Opens the system list of battery optimization exemptions rather than a request for this
     * package alone.
     */
    private fun onBatteryOptimizationSettingsClicked(context: Context, di: DialogInterface?, i: Int) {
        val intent = Intent()
        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        ContextCompat.startActivity(context, intent, null)
    }

    private fun ignoreDialogClick(di: DialogInterface?, i: Int) {
        // just dismiss dialog
    }

    /**
     * Rebuilds the permission pages first, so the count check below sees the permissions that are
     * still missing. The permissions dialog shows only if at least one page remains. It expects
     * HomeController to hold a pager, an adapter and a dialog, because each !! throws a
     * NullPointerException when that value is null.
     */
    private fun showPendingHomeDialog(di: DialogInterface?, i: Int) {
        with(HomeController) {
            refreshPermissionPages()
            val pager = getPermissionsPager()!!
            pager.adapter!!.apply {
                if (count != 0) {
                    val dlg = getPermissionsDialog()!!
                    dlg.show()
                }
            }
        }
    }

    /**
     * Attaches the snackbar to the content view of Smart24.currentActivity, so this needs a live
     * current activity.
     */
    private fun showMessageSnackbar(message :String) {
        // app is in foreground, so show in snackbar
        val cont = Smart24.currentActivity
            .window
            .decorView
            .findViewById<View>(android.R.id.content)
        Snackbar.make(cont!!, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The count is increased before it is read back, so the first message shows no summary and
     * later ones do. Example: with two messages already stored, a third call sets the count to 3,
     * adds three lines and sets the summary to "3 new messages".
     */
    private fun showInboxNotification(title:String, message:String) {
        // app is in background, so show message in notification
        AppUtils.helper.let {
            it.setNotifCount(it.getNotifCount() + 1)
        }
        // The summary uses the stored count, not notifiedMessages.size, so it follows whatever
        // AppUtils.helper keeps.
        val notifCount = AppUtils.helper.getNotifCount()
        notifiedMessages.add(message)
        val inboxStyle = NotificationCompat.InboxStyle()
        inboxStyle.setBigContentTitle(title)

        var i = 0
        while(i < notifiedMessages.size) {
            inboxStyle.addLine(notifiedMessages[i++])
        }

        if(notifCount > 1) {
            inboxStyle.setSummaryText("$notifCount new messages")
        }

        val notification = NotificationCompat.Builder(Smart24.getAppContext(), "Default")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(message)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setStyle(inboxStyle)
            .setContentIntent(getNotificationClickIntent(Smart24.getAppContext()))
            .build()

        notification.category = Notification.CATEGORY_SERVICE

        val manager = Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 1 replaces the previous inbox notification, so one notification always shows the
        // whole list. A geofence notification also uses id 1.
        manager.notify(1, notification)

    }

    private fun cancelNotification(id: Int) {
        val manager = Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(id)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes the inbox and geofence notifications share one
     * PendingIntent. SINGLE_TOP reuses HomeController if it is already on top instead of stacking
     * a new copy.
     */
    private fun getNotificationClickIntent(context: Context) : PendingIntent {
        val homeActivity = Intent(context.applicationContext, HomeController::class.java)
        homeActivity.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(context.applicationContext, 0, homeActivity, PendingIntent.FLAG_UPDATE_CURRENT)
        return pendingIntent
    }

    private fun isPermissionGranted(context: Context, permissionStr: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permissionStr) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The package: URI built from this app's package name points the settings screen at this app's
     * own details page.
     */
    private fun createAppSettingsIntent(context: Context): Intent {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        return intent
    }

    /**
     * Geofence alerts use high importance with lights, vibration and green light, and are fully
     * visible on the lock screen.
     */
    private fun createGeofenceChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("Geofence", "Geofence", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = Color.GREEN
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getNotificationManager().createNotificationChannel(channel)
        }
    }

    /**
     * The channel id doubles as its user-visible name. showCollisionAlert must use exactly this
     * id.
     */
    private fun createCollisionChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("channelCollisionDetected", "channelCollisionDetected", importance)
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lightColor = Color.RED
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getNotificationManager().createNotificationChannel(mChannel)
        }
    }

    /**
     * Foreground is the quiet IMPORTANCE_MIN channel used by the drive notifications. Location is
     * a separate channel at default importance.
     */
    private fun createForegroundChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val foregroundChannel = NotificationChannel("Foreground", "Smart24", NotificationManager.IMPORTANCE_MIN)
            foregroundChannel.setShowBadge(true)
            getNotificationManager().createNotificationChannel(foregroundChannel)

            val bgChannel = NotificationChannel("Location", "Location", NotificationManager.IMPORTANCE_DEFAULT)
            bgChannel.setShowBadge(true)
            getNotificationManager().createNotificationChannel(bgChannel)
        }
    }

    /**
     * Default backs the inbox, priority and tier-change notifications. All three share its high
     * importance, lights and vibration.
     */
    private fun createDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("Default", "Default", importance)
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lightColor = Color.GREEN
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getNotificationManager().createNotificationChannel(mChannel)
        }
    }

    /**
     * The collision alert always uses this id. The main ongoing notification uses
     * MAIN_NOTIFICATION_ID below.
     */
    private const val CollisionNotificationId = 2
    private const val MAIN_NOTIFICATION_ID = 101
}
