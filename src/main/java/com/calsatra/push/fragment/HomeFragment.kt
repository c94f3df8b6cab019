/*
 * Drives the home screen: it inflates a layout of status texts and check-in, messaging, map,
 * emergency, contact and incident buttons, and keeps them in step with app state that arrives
 * through LocalBroadcastManager. The lifecycle order matters: onAttach keeps the context and asks
 * for permissions, onCreate builds both receivers and registers the location one, onCreateView
 * inflates the root view, onActivityCreated applies feature flags and binds the buttons into
 * companion-object view fields, and onResume refreshes every view and registers the main receiver
 * until onPause. Each button tap passes a location or call-permission gate before it opens a
 * dialog. Check-ins and emergencies are sent online, or through an SMS dialog when push is off and
 * the SMS number is verified. setEmergencyState changes the global flag, reports it and posts a
 * broadcast that handleBroadcast turns back into logging and view updates.
 */
package com.calsatra.push.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog

import com.calsatra.push.AppPrefs
import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.ArimoRegularTextView
import com.calsatra.push.DriveManager
import com.calsatra.push.PushActions
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.activity.HomeController
import com.calsatra.push.activity.MapController
import com.calsatra.push.activity.MessagingController
import com.calsatra.push.global.LocationHandler
import com.calsatra.push.global.SubscriptionLevel
import com.calsatra.push.global.perm.Logger
import com.calsatra.push.global.perm.PermissionCallback
import com.calsatra.push.inspection.ActivityLog
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.inspection.FeatureFlags
import com.calsatra.push.inspection.IncidentContact
import com.calsatra.push.inspection.ItemType
import com.calsatra.push.inspection.MapOption
import com.calsatra.push.sync.SyncManager
import com.calsatra.push.utils.AppSettings
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import com.calsatra.push.utils.NotificationHelper
import com.calsatra.push.utils.Permission

import java.text.MessageFormat
import java.util.ArrayList
import java.util.HashMap

/**
 * A UI-only fragment with no arguments. The static update methods in its companion work only after
 * bindButtons has stored the view references they use.
 */
class HomeFragment : Fragment() {

    /**
     * Created in onCreate from the attached context. It is used to register and unregister both
     * receivers, so every lifecycle call after onCreate assumes it is non-null.
     */
    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Set in onCreateView. Every view lookup except those in updateLocationViews goes through it,
     * so no method that uses it may run before inflation.
     */
    private lateinit var rootView: View
    /**
     * Handles the actions listed in createFilter. It is registered in onResume and unregistered in
     * onPause, so it only receives broadcasts while the fragment is resumed.
     */
    private lateinit var receiver: BroadcastReceiver
    /**
     * Refreshes the coordinate and place texts. It stays registered from onCreate to onDestroy, so
     * location updates also arrive while the fragment is paused.
     */
    private lateinit var locationReceiver: BroadcastReceiver
    /**
     * Captured in onAttach before anything else uses it. The dialog builders and the permission
     * check read it instead of the activity.
     */
    private lateinit var context: Context
    /**
     * Holds the most recent check-in or emergency MaterialDialog, so onDetach can dismiss
     * whichever one is still showing.
     */
    private var dialog: MaterialDialog? = null
    /**
     * Assigned in onCreateView. It is read for the "sms_num_verified" flag, which decides between
     * the SMS paths and the online paths.
     */
    private lateinit var prefs: AppPrefs

    /**
     * Routes one local broadcast to the matching view update. Actions that have no branch here are
     * ignored.
     */
    private fun handleBroadcast(intent: Intent) {
        when (intent.action) {
            ACTION_UI_UPDATE -> {
                updateContactsVisibility()
                updateIncidentVisibility()
                updateReportIntervalText()
            }
            ACTION_OFFLINE -> {
                // A missing extra counts as true, so a plain offline broadcast treats mobile
                // service as available.
                val mobileEnabled = intent.getBooleanExtra(EXTRA_MOBILE_SERVICE, true)
                (rootView.findViewById<View>(R.id.tv1) as ArimoBoldTextView).text = ""
                (rootView.findViewById<View>(R.id.tv2) as ArimoRegularTextView).setText(R.string.no_internet)
                rootView.findViewById<View>(R.id.offline_layout).visibility = View.VISIBLE
                // With mobile service, the SMS icon reflects whether the number is verified.
                // Without it, check-in is dimmed to half opacity and disabled, because no SMS
                // fallback exists.
                if (mobileEnabled) {
                    val smsVerified = prefs.getBoolean("sms_num_verified", false)
                    rootView.findViewById<View>(R.id.im).visibility = if (smsVerified) View.VISIBLE else View.GONE
                } else {
                    rootView.findViewById<View>(R.id.im).visibility = View.GONE
                    (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).alpha = .5f
                    (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).isEnabled = false
                }
            }
            ACTION_ONLINE -> {
                // Called before the offline banner is hidden, so the status text switches from
                // no-internet back to the reporting interval.
                updateReportIntervalText()
                rootView.findViewById<View>(R.id.offline_layout).visibility = View.GONE
                (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).alpha = 1f
                (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).isEnabled = true
            }
            ACTION_MOBILE -> {
                // This branch uses the same default as the offline branch: a missing extra means
                // mobile service is present.
                val mobileEnabled = intent.getBooleanExtra(EXTRA_MOBILE_SERVICE, true)
                if (mobileEnabled) {
                    val smsVerified = prefs.getBoolean("sms_num_verified", false)
                    // The icon is only ever shown here. An unverified number leaves its visibility
                    // as it was.
                    if (smsVerified) {
                        rootView.findViewById<View>(R.id.im).visibility = View.VISIBLE
                    }
                    (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).alpha = 1f
                    (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).isEnabled = true
                } else {
                    rootView.findViewById<View>(R.id.im).visibility = View.GONE
                    (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).alpha = .5f
                    (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).isEnabled = false
                }
            }
            ACTION_BADGE_UPDATE -> updateBadge()
            ACTION_LAST_REPORT -> updateLastReportText()
            ACTION_DRIVE_START -> rootView.findViewById<View>(R.id.driving_layout).visibility = View.VISIBLE
            ACTION_DRIVE_END -> rootView.findViewById<View>(R.id.driving_layout).visibility = View.GONE
            ACTION_ACTIVATE_EMERGENCY -> {
                // The start of an emergency is logged here, when the broadcast posted by
                // setEmergencyState(true) comes back, not when the button is tapped. The server
                // time in seconds is narrowed to Int.
                val logEmergencyActive = ActivityLog(ActivityLog.ActivityType.EMERGENCY_STARTED,
                        AppUtils.helper.getServerTimeSeconds().toInt(), null)
                Smart24.getDatabase().insertActivity(logEmergencyActive)
                updateEmergencyViews()
            }
            ACTION_DEACTIVATE_EMERGENCY -> {
                // The reset report is skipped for the "t1" subscription level, compared without
                // regard to case.
                if (!SubscriptionLevel.getLevel().equals(SUB_LEVEL_T1, ignoreCase = true)) {
                    PushActions.sendReport(REPORT_EMERGENCY_RESET)
                }
                updateEmergencyViews()
            }
        }
    }

    /** Shows or hides the reporting status texts, then refreshes them and the theme */
    private fun updateEmergencyViews() {
        // The status texts stay visible whenever normal tracking is enabled. Otherwise they show
        // only when emergency tracking is enabled and an emergency is active.
        if (FeatureFlags.isNormalTrackingEnabled()) {
            (rootView.findViewById<View>(R.id.tv2) as ArimoRegularTextView).visibility = View.VISIBLE
            (rootView.findViewById<View>(R.id.tv1) as ArimoBoldTextView).visibility = View.VISIBLE
        } else if (!FeatureFlags.isEmergencyTrackingEnabled() || !Smart24.isEmergencyActive()) {
            (rootView.findViewById<View>(R.id.tv2) as ArimoRegularTextView).visibility = View.GONE
            (rootView.findViewById<View>(R.id.tv1) as ArimoBoldTextView).visibility = View.GONE
        } else {
            (rootView.findViewById<View>(R.id.tv2) as ArimoRegularTextView).visibility = View.VISIBLE
            (rootView.findViewById<View>(R.id.tv1) as ArimoBoldTextView).visibility = View.VISIBLE
        }
        // Text and theme are refreshed after visibility is set, so both reflect the current
        // emergency flag.
        updateReportIntervalText()
        applyTheme()
    }

    /** Update badge count for unread messages */
    private fun updateBadge() {
        // This local instance hides the prefs field but points to the same shared preferences.
        val prefs: AppPrefs = AppPrefs.getInstance()
        val unread = prefs.getInt(KEY_UNREAD_COUNT, 0)
        // Zero unread messages hides the badge. Any other count, for example 3, shows it with the
        // text "3".
        if (unread == 0) {
            rootView.findViewById<View>(R.id.badge).visibility = View.GONE
        } else {
            rootView.findViewById<View>(R.id.badge).visibility = View.VISIBLE
            val badge = rootView.findViewById<View>(R.id.badge) as TextView
            badge.text = unread.toString()
        }
    }

    /** Show contacts list dialog */
    private fun showContactsDialog(contacts: ArrayList<HashMap<String, String>>) {
        // Builds a simple list with one row for each contact's "phone" entry. Tapping a row places
        // a call straight to that number.
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.emergency_contact))
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        for (item in contacts) {
            adapter.add(item[KEY_PHONE])
        }
        // Cancel only closes the dialog. No call and no analytics event follow.
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, which -> dialog.dismiss() }
        builder.setAdapter(adapter) { dialog, which ->
            EventRequest(AnalyticsEvent.CalledEmergencyContact).send()
            val phone = adapter.getItem(which)
            // ACTION_CALL dials at once and needs the call-phone permission. Both callers check
            // that permission before they open this dialog.
            startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null)))
        }
        builder.show()
    }

    /** Prompt user to enable call permission */
    private fun showCallPermissionDialog(): AlertDialog {
        // The positive button opens the system's application settings list, where the user can
        // grant the phone permission by hand.
        return AlertDialog.Builder(requireActivity())
                .setTitle("Phone Call Permission Required")
                .setMessage("To contact your emergency contact, you need to enable phone call permissions. " +
                   "To use this feature, please tap Open Settings to change this.")
                .setPositiveButton("Settings") { dialogInterface, which ->
                    requireActivity().startActivity(Intent(Settings.ACTION_APPLICATION_SETTINGS))
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

    /** When check-in button pressed */
    private fun onCheckInClick() {
        // The same three-step gate is used by the map and emergency buttons. First, if the
        // location alert was skipped, that flag is cleared and the permission pages are shown
        // again. Next, if location is off or not permitted, the location-services dialog is shown.
        // Only after both checks pass does the check-in menu appear.
        if (AppUtils.helper.isAlertLocationSkipped()) {
            AppUtils.helper.setLocationSkipped(false)
            HomeController.refreshPermissionPages()
            HomeController.getPermissionsDialog()!!.show()
        } else if (!NotificationHelper.isLocationEnabledAndPermitted(Smart24.getAppContext())) {
            NotificationHelper.showLocationServicesDialog(requireActivity())
        } else {
            // The menu items come from R.array.array_checkin. Position 0 is a plain check-in and
            // position 1 is a check-in with a message. The positive button is labelled as cancel
            // and only closes the menu.
            dialog = MaterialDialog.Builder(context)
                    .items(R.array.array_checkin)
                    .itemsColor(ContextCompat.getColor(context, R.color.colorNormal))
                    .typeface(TypefaceLoader.getBoldTypeface(), TypefaceLoader.getRegularTypeface())
                    .itemsCallback { dialog, itemView, position, text ->
                        when (position) {
                            0 -> {
                                // When push is off and the SMS number is verified, the check-in is
                                // sent as an encrypted location SMS through SmsDialogFragment
                                // instead of sendCheckIn.
                                if (!Smart24.isPushEnabled() && prefs.getBoolean("sms_num_verified", false)) {
                                    try {
                                        // Without a last known location, nothing is sent and no
                                        // dialog appears.
                                        LocationHandler.lastLocation?.also { loc ->
                                            val timeSeconds = AppUtils.helper.getServerTimeSeconds().toInt()
                                            // The same server time is passed both to the message
                                            // builder and to the dialog, so the two share one
                                            // timestamp.
                                            val message = AppUtils.helper.buildEncryptedLocationSms(loc, EmergencyAction.CheckIn, timeSeconds)
                                            val fm = requireActivity().supportFragmentManager
                                            val dlg = SmsDialogFragment.FACTORY.newInstance(message, -1, "check_in", timeSeconds)
                                            dlg.show(fm, "SMS Dialog")
                                            EventRequest(AnalyticsEvent.ContinuedToSendSMS, ItemType.Feature, MapOption.Checkin).send()
                                        }
                                    } catch (ex: Exception) {
                                        // Any failure while building or showing the SMS dialog is
                                        // only printed. The user gets no feedback.
                                        ex.printStackTrace()
                                    }
                                } else {
                                    sendCheckIn()
                                }
                            }
                            1 -> {
                                val intent = Intent(activity, MessagingController::class.java)
                                intent.putExtra(EXTRA_TITLE, getString(R.string.check_in_with_message))
                                // The activity is started from the host activity with request code
                                // REPORT_WITH_MESSAGE (2), so the result goes to the activity's
                                // onActivityResult and not to this fragment.
                                requireActivity().startActivityForResult(intent, REPORT_WITH_MESSAGE)
                            }
                        }
                    }
                    .positiveText(getString(R.string.cancel))
                    .positiveColor(ContextCompat.getColor(context, R.color.colorGray))
                    .build()
            // The user cannot dismiss the menu by back press or by tapping outside it; they must
            // pick an item or press the cancel button.
            dialog?.setCancelable(false)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
        }
    }

    /** Show dialog to call incident contact */
    private fun showIncidentContactDialog(contact: IncidentContact) {
        // The incident contact is listed by name only. Tapping the name dials that contact's phone
        // number at once.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.call_incident_contact))
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        adapter.add(contact.getName())
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, which -> dialog.dismiss() }
        // This runs only after onIncidentButtonClick has checked the call-phone permission that
        // ACTION_CALL needs.
        builder.setAdapter(adapter) { dialog, which ->
            EventRequest(AnalyticsEvent.CalledIncidentContact).send()
            startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", contact.getPhoneNumber(), null)))
        }
        builder.show()
    }

    /**
     * Reads the fragment's current view rather than rootView and returns early when there is no
     * location yet or the view is gone. This matters because locationReceiver stays registered
     * between onDestroyView and onDestroy.
     */
    private fun updateLocationViews() {
        val location: Location = LocationHandler.lastLocation ?: return
        if (view?.findViewById<View>(R.id.tv4) == null) return
        if (view?.findViewById<View>(R.id.tv3) == null) return
        // A null place name is passed on as is, and TextView treats null text as empty.
        val nearestPlace: String? = AppUtils2.getNearestPlaceName(location)
        val locationText = AppUtils2.formatCoordinates(location)
        (view?.findViewById<View>(R.id.tv4) as ArimoRegularTextView).text = locationText
        (view?.findViewById<View>(R.id.tv3) as ArimoRegularTextView).text = nearestPlace
    }

    /** Sends a check-in report with the current location */
    private fun sendCheckIn() {
        // Requests the check-in first, then logs and reports it. The activity log entry uses
        // server time in seconds.
        LocationHandler.instance.requestCheckIn()
        val logCheckIn = ActivityLog(ActivityLog.ActivityType.CHECK_IN,
                AppUtils.helper.getServerTimeSeconds().toInt(), null)
        EventRequest(AnalyticsEvent.SentCheckin).send()
        Smart24.getDatabase().insertActivity(logCheckIn)
    }

    /** Request runtime permissions; asks again for any that stay denied */
    fun requestPermissions(permissions: Array<String>) {
        Logger.LoggerBuilder()
                .setRationaleTitle("Info")
                .setSettingsMessage("Some permissions remains disabled. Please enable them to continue using the app.")
                .setSettingsButtonText("Open Settings")
                .setSettingsTitle("Warning")
                .setCreateNewTask(true)
                .let { builder: Logger.LoggerBuilder ->
                    Logger.check(context, permissions, "Please provide app permissions to continue using the app.", builder, object : PermissionCallback() {
                        override fun onPermissionsGranted() {
                            // The qualified context is the fragment's stored context, not a
                            // parameter of the callback.
                            LocationHandler.startTracking(this@HomeFragment.context)
                        }

                        override fun onPermissionsDenied(context: Context, deniedPermissions: ArrayList<String>) {
                            // The qualified call reaches this fragment's one-argument method, not
                            // the framework's requestPermissions overload.
                            this@HomeFragment.requestPermissions(deniedPermissions.toTypedArray())
                        }
                    })
                }
    }

    /**
     * Apply theme based on emergency status.
     * Sets colors for various widgets and status bar dynamically.
     */
    fun applyTheme() {
        // The colours and drawables come from the application context, not the fragment's context.
        // The window is the current activity's window.
        val context: Context = Smart24.getAppContext()
        val window: Window = Smart24.currentActivity.window
        val emergencyActive: Boolean = Smart24.isEmergencyActive()
        val statusBarColor: Int
        if (emergencyActive) {
            (rootView.findViewById<View>(R.id.tv_state) as ArimoRegularTextView).setText(R.string.emergency_c)
            (rootView.findViewById<View>(R.id.np) as ImageView).setImageResource(R.drawable.ic_emergency)
            (rootView.findViewById<View>(R.id.icon) as ImageView).setImageResource(R.drawable.ic_drive_emergency)
            (rootView.findViewById<View>(R.id.bt_fire) as Button).setText(R.string.disable)
            (rootView.findViewById<View>(R.id.bt_fire) as Button).setBackground(
                ContextCompat.getDrawable(context, R.drawable.btn_sos_enable)
            )
            (rootView.findViewById<View>(R.id.badge) as TextView).background =
                ContextCompat.getDrawable(context, R.drawable.badge_circle1)
            (Smart24.currentActivity as AppCompatActivity).supportActionBar!!
                .setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.colorEmergency)))
            (rootView.findViewById<View>(R.id.l1) as LinearLayout).setBackgroundColor(
                ContextCompat.getColor(context, R.color.colorEmergency)
            )
            (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).setBackgroundResource(
                R.drawable.image_button_selector_sos
            )
            (rootView.findViewById<View>(R.id.bt_send) as ImageButton).setBackgroundResource(
                R.drawable.image_button_selector_sos
            )
            (rootView.findViewById<View>(R.id.bt_view) as ImageButton).setBackgroundResource(
                R.drawable.image_button_selector_sos
            )
            // Window.setStatusBarColor only has an effect when the window draws the system bar
            // backgrounds, so the flag is added before the colour is applied at the end.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(context, R.color.colorEmergencyHighlight)
        } else {
            (rootView.findViewById<View>(R.id.tv_state) as ArimoRegularTextView).setText(R.string.safe)
            (rootView.findViewById<View>(R.id.np) as ImageView).setImageResource(R.drawable.ic_safe)
            (rootView.findViewById<View>(R.id.icon) as ImageView).setImageResource(R.drawable.ic_drive_normal)
            (rootView.findViewById<View>(R.id.bt_fire) as Button).setText(R.string.emergency_c)
            (rootView.findViewById<View>(R.id.bt_fire) as Button).setBackground(
                ContextCompat.getDrawable(context, R.drawable.btn_sos_disable)
            )
            (rootView.findViewById<View>(R.id.badge) as TextView).background =
                ContextCompat.getDrawable(context, R.drawable.badge_circle)
            (Smart24.currentActivity as AppCompatActivity).supportActionBar!!
                .setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimary)))
            (rootView.findViewById<View>(R.id.l1) as LinearLayout).setBackgroundColor(
                ContextCompat.getColor(context, R.color.colorPrimary)
            )
            (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).setBackgroundResource(
                R.drawable.image_button_selector_normal
            )
            (rootView.findViewById<View>(R.id.bt_send) as ImageButton).setBackgroundResource(
                R.drawable.image_button_selector_normal
            )
            (rootView.findViewById<View>(R.id.bt_view) as ImageButton).setBackgroundResource(
                R.drawable.image_button_selector_normal
            )
            // The normal theme restores the primary colours. The flag is added again so the status
            // bar colour still takes effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)
        }

        // This runs for both branches, using the colour each branch chose.
        window.setStatusBarColor(statusBarColor)
    }

    /**
     * Wires the click listeners and stores the status texts and contact buttons in companion
     * fields, so updateReportIntervalText, updateLastReportText and the visibility methods can
     * reach them without an instance. Those methods use !! on some of these fields, so they must
     * not run before this method.
     */
    private fun bindButtons() {
        (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).setOnClickListener { this.onCheckInButtonClick(it) }
        (rootView.findViewById<View>(R.id.bt_send) as ImageButton).setOnClickListener { this.onMessagesButtonClick(it) }
        (rootView.findViewById<View>(R.id.bt_view) as ImageButton).setOnClickListener { this.onMapButtonClick(it) }

        (rootView.findViewById<View>(R.id.bt_fire) as Button).setTypeface(TypefaceLoader.getRegularTypeface())
        (rootView.findViewById<View>(R.id.bt_fire) as Button).setOnClickListener {
            // The emergency button is shown only when emergency tracking is enabled. Its label and
            // background are set later by applyTheme.
            this.onEmergencyButtonClick(it)
        }
        (rootView.findViewById<View>(R.id.bt_fire) as Button).setVisibility(
            if (FeatureFlags.isEmergencyTrackingEnabled()) View.VISIBLE else View.GONE
        )

        // tv1 shows the interval, tv2 the reporting status and tv5 the last report time.
        // handleBroadcast and updateEmergencyViews also reach tv1 and tv2 directly through
        // rootView.
        intervalView = rootView.findViewById(R.id.tv1)
        statusView = rootView.findViewById(R.id.tv2)
        lastReportView = rootView.findViewById(R.id.tv5)
        contactsButton = rootView.findViewById(R.id.bt_call)
        // Both call buttons start hidden. updateContactsVisibility and updateIncidentVisibility
        // show them once there is someone to call.
        rootView.findViewById<View>(R.id.bt_call).visibility = View.GONE
        rootView.findViewById<View>(R.id.bt_call).setOnClickListener { this.onContactsButtonClick(it) }
        incidentButton = rootView.findViewById(R.id.bt_incident)
        rootView.findViewById<View>(R.id.bt_incident).visibility = View.GONE
        rootView.findViewById<View>(R.id.bt_incident).setOnClickListener { this.onIncidentButtonClick(it) }
    }

    private fun onCheckInButtonClick(view: View) {
        // The analytics event is sent after the check-in flow starts, even when a permission or
        // location dialog is shown instead of the menu.
        onCheckInClick()
        EventRequest(AnalyticsEvent.InitiatedCheckin).send()
    }

    private fun onMessagesButtonClick(view: View) {
        EventRequest(AnalyticsEvent.ViewedMessages).send()
        val intent = Intent(activity, MessagingController::class.java)
        intent.putExtra(EXTRA_TITLE, getString(R.string.messaging))
        startActivity(intent)
    }

    private fun onMapButtonClick(view: View) {
        // This gate is the same as in onCheckInClick. The map opens and the event is sent only
        // after both the skipped-alert check and the location check pass.
        if (AppUtils.helper.isAlertLocationSkipped()) {
            AppUtils.helper.setLocationSkipped(false)
            HomeController.refreshPermissionPages()
            HomeController.getPermissionsDialog()?.show()
        } else if (!NotificationHelper.isLocationEnabledAndPermitted(Smart24.getAppContext())) {
            NotificationHelper.showLocationServicesDialog(requireActivity())
        } else {
            startActivity(Intent(activity, MapController::class.java))
            EventRequest(AnalyticsEvent.ViewedMap).send()
        }
    }

    private fun onEmergencyButtonClick(view: View) {
        // As with check-in, the initiated event is sent on every tap, whichever dialog appears.
        onEmergencyClick()
        EventRequest(AnalyticsEvent.InitiatedEmergency).send()
    }

    private fun onContactsButtonClick(view: View) {
        // The contacts dialog opens only when the call-phone alert was not skipped and the
        // permission is granted. Otherwise the flow either explains how to grant it in settings or
        // resets the skipped and blocked flags and shows the permission pages again.
        if (!AppUtils.helper.isAlertCallPhoneSkipped() &&
            NotificationHelper.hasCallPhonePermission(Smart24.getAppContext())) {
            EventRequest(AnalyticsEvent.ViewedEmergencyContact).send()
            showContactsDialog(AppSettings.contacts)
            return
        }
        // A blocked permission can no longer be requested in-app, so the user is sent to settings.
        if (AppUtils.helper.isAlertCallPhoneBlocked()) {
            showCallPermissionDialog()
        } else {
            AppUtils.helper.setCallPhoneBlocked(false)
            AppUtils.helper.setCallPhoneSkipped(false)
            HomeController.refreshPermissionPages()
            HomeController.getPermissionsDialog()!!.show()
        }
    }

    private fun onIncidentButtonClick(view: View) {
        // The gate is the same as for the contacts button. A null incident contact opens no
        // dialog, but the viewed event has already been sent.
        if (!AppUtils.helper.isAlertCallPhoneSkipped() &&
            NotificationHelper.hasCallPhonePermission(Smart24.getAppContext())) {
            EventRequest(AnalyticsEvent.ViewedIncidentContact).send()
            val incidentContact = FeatureFlags.loadGsiContact()
            if (incidentContact != null) {
                showIncidentContactDialog(incidentContact)
            }
            return
        }
        if (AppUtils.helper.isAlertCallPhoneBlocked()) {
            showCallPermissionDialog()
        } else {
            AppUtils.helper.setCallPhoneBlocked(false)
            AppUtils.helper.setCallPhoneSkipped(false)
            HomeController.refreshPermissionPages()
            HomeController.getPermissionsDialog()!!.show()
        }
    }

    /**
     * Runs after onCreateView, so rootView exists. Each feature flag hides its button and switches
     * the remaining buttons to FIT_CENTER, so they fill the space it leaves.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (FeatureFlags.isMapEnabled()) {
            rootView.findViewById<View>(R.id.bt_view).visibility = View.VISIBLE
        } else {
            rootView.findViewById<View>(R.id.bt_view).visibility = View.GONE
            (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).scaleType = ImageView.ScaleType.FIT_CENTER
            (rootView.findViewById<View>(R.id.bt_send) as ImageButton).scaleType = ImageView.ScaleType.FIT_CENTER
        }
        if (FeatureFlags.isMessagingEnabled()) {
            rootView.findViewById<View>(R.id.bt_msg).visibility = View.VISIBLE
        } else {
            rootView.findViewById<View>(R.id.bt_msg).visibility = View.GONE
            (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).scaleType = ImageView.ScaleType.FIT_CENTER
            (rootView.findViewById<View>(R.id.bt_view) as ImageButton).scaleType = ImageView.ScaleType.FIT_CENTER
        }
        if (FeatureFlags.isCheckinEnabled()) {
            rootView.findViewById<View>(R.id.bt_cin).visibility = View.VISIBLE
        } else {
            rootView.findViewById<View>(R.id.bt_cin).visibility = View.GONE
            (rootView.findViewById<View>(R.id.bt_send) as ImageButton).scaleType = ImageView.ScaleType.FIT_CENTER
            (rootView.findViewById<View>(R.id.bt_view) as ImageButton).scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // With check-in, messaging and map all disabled, the whole l1 row is hidden. applyTheme
        // still colours it.
        if (!FeatureFlags.isCheckinEnabled() && !FeatureFlags.isMessagingEnabled() && !FeatureFlags.isMapEnabled()) {
            rootView.findViewById<View>(R.id.l1).visibility = View.GONE
        }
        // Binding comes last, after the flags have settled which buttons are visible.
        bindButtons()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored first, because requestPermissions and onCreate both read this field.
        this.context = context

        // Internet permission is requested as soon as the fragment attaches. When it is granted,
        // location tracking starts.
        requestPermissions(arrayOf(Permission.Internet.getPermissionName()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the context stored in onAttach, which always runs before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(context)

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleBroadcast(intent)
            }
        }

        locationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateLocationViews()
            }
        }
        // Only the location receiver is registered here. The main receiver waits for onResume, so
        // its filter is active only while the fragment is visible.
        broadcastManager!!.registerReceiver(locationReceiver, IntentFilter(LocationHandler.LOCATION_BROADCAST_ACTION))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_main, container, false)
        // The prefs field is set here, so click handlers and onResume can read it once the view
        // exists.
        prefs = AppPrefs.getInstance()

        return rootView
    }

    override fun onDetach() {
        // Dismisses an open check-in or emergency dialog so it does not outlive the context it was
        // built with.
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume. Broadcasts sent while paused are missed,
        // and onResume makes up for them by refreshing every view directly.
        broadcastManager!!.unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate. It runs before super so the receiver is
        // removed before the fragment is torn down.
        broadcastManager!!.unregisterReceiver(locationReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Views are refreshed directly before the receiver is registered, so state that changed
        // while the fragment was paused is shown.
        updateLocationViews()
        updateLastReportText()
        broadcastManager!!.registerReceiver(receiver, createFilter())
        updateEmergencyViews()
        updateBadge()
        updateContactsVisibility()
        updateIncidentVisibility()
        // When push is off, the offline banner appears. With mobile service, check-in stays
        // enabled for the SMS fallback and the SMS icon follows verification. Without it, check-in
        // is dimmed to half opacity and disabled, the same as in the offline and mobile broadcast
        // branches.
        val isPushEnabled: Boolean = Smart24.isPushEnabled()
        if (!isPushEnabled) {
            rootView.findViewById<View>(R.id.offline_layout).visibility = View.VISIBLE
            if (Smart24.hasMobileService()) {
                (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).alpha = 1f
                (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).isEnabled = true
                if (prefs.getBoolean("sms_num_verified", false)) {
                    (rootView.findViewById<View>(R.id.im) as ImageView).visibility = View.VISIBLE
                } else {
                    (rootView.findViewById<View>(R.id.im) as ImageView).visibility = View.GONE
                }
            } else {
                (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).alpha = .5f
                (rootView.findViewById<View>(R.id.bt_cin) as ImageButton).isEnabled = false
            }
        } else {
            rootView.findViewById<View>(R.id.offline_layout).visibility = View.GONE
        }
        // The driving banner follows DriveManager here, and the drive start and end broadcasts
        // update it between resumes.
        if (DriveManager.isDriving()) {
            rootView.findViewById<View>(R.id.driving_layout).visibility = View.VISIBLE
        } else {
            rootView.findViewById<View>(R.id.driving_layout).visibility = View.GONE
        }
        // Runs last so the location request reflects the current state after the views are
        // refreshed.
        LocationHandler.instance.updateLocationRequest()
    }

    /** Shows the dialog that starts or stops an emergency */
    private fun onEmergencyClick() {
        // The gate is the same as for check-in and map. The emergency dialog is built only when
        // location is permitted and enabled.
        if (AppUtils.helper.isAlertLocationSkipped()) {
            AppUtils.helper.setLocationSkipped(false)
            HomeController.refreshPermissionPages()
            HomeController.getPermissionsDialog()!!.show()
        } else if (!NotificationHelper.isLocationEnabledAndPermitted(Smart24.getAppContext())) {
            NotificationHelper.showLocationServicesDialog(requireActivity())
        } else {
            // The SMS-verified flag and fragment manager are read when the dialog is built, and
            // the positive callbacks use those values when the user confirms.
            val smsVerified = prefs.getBoolean("sms_num_verified", false)
            val fm = requireActivity().supportFragmentManager
            val builder = MaterialDialog.Builder(context)
                    .title(getString(R.string.emergency))
                    .positiveColor(ContextCompat.getColor(context, R.color.colorNormal))
                    .negativeText(getString(R.string.cancel))
                    .negativeColor(ContextCompat.getColor(context, R.color.colorGray))
            // The current emergency flag chooses the dialog. If an emergency is active, confirming
            // ends it; otherwise, sending starts one. Only the start dialog reports a cancel.
            if (Smart24.isEmergencyActive()) {
                builder.content(R.string.terminate_emergency)
                builder.positiveText(getString(R.string.confirm))
                builder.onPositive { _, _ -> disableEmergency(smsVerified, fm) }
            } else {
                builder.content(R.string.notify_monitoring_team_need_help)
                builder.positiveText(R.string.send)
                builder.onPositive { _, _ -> enableEmergency(smsVerified, fm) }
                builder.onNegative { _, _ -> EventRequest(AnalyticsEvent.CancelledSendEmergency).send() }
            }
            dialog = builder.build()
            // As with the check-in menu, the user can leave only through the two buttons.
            dialog?.setCancelable(false)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
        }
    }

    /** Enable emergency (activate emergency), by SMS when offline with a verified number */
    private fun enableEmergency(verified: Boolean, fm: FragmentManager) {
        // Offline with a verified number, the emergency goes out as an encrypted location SMS and
        // setEmergencyState is not called from this path. Online, or without verification, the
        // global state is changed at once.
        if (!Smart24.isPushEnabled() && verified) {
            try {
                val loc: Location? = LocationHandler.lastLocation
                // No last known location means no SMS dialog and no event; the tap has no effect.
                if (loc != null) {
                    val timeSeconds = AppUtils.helper.getServerTimeSeconds().toInt()
                    val message = AppUtils.helper.buildEncryptedLocationSms(loc, EmergencyAction.EnableEmergency, timeSeconds)
                    val dlg = SmsDialogFragment.FACTORY.newInstance(message, -1, "emergency", timeSeconds)
                    dlg.show(fm, "SMS Dialog")
                    EventRequest(AnalyticsEvent.ContinuedToSendSMS, ItemType.Feature, MapOption.EnableEmergency).send()
                }
            } catch (ex: Exception) {
                // Failures are only printed, and the emergency state stays unchanged.
                ex.printStackTrace()
            }
        } else {
            EventRequest(AnalyticsEvent.SentEmergency).send()
            // The EMERGENCY_STARTED log entry is written later, when handleBroadcast receives the
            // activate broadcast that this call posts.
            setEmergencyState(true)
        }
    }

    /** Disable emergency (deactivate), by SMS when offline with a verified number */
    private fun disableEmergency(verified: Boolean, fm: FragmentManager) {
        // The viewed event is sent on every confirm, before the SMS or online path is chosen.
        EventRequest(AnalyticsEvent.ViewedDisableEmergency).send()
        // This path mirrors enableEmergency: offline with a verified number, an SMS dialog is
        // shown and the state is left as it is.
        if (!Smart24.isPushEnabled() && verified) {
            try {
                val loc: Location? = LocationHandler.lastLocation
                if (loc != null) {
                    val timeSeconds: Int = AppUtils.helper.getServerTimeSeconds().toInt()
                    val message: String? = AppUtils.helper.buildEncryptedLocationSms(loc, EmergencyAction.DisableEmergency, timeSeconds)
                    val dlg: SmsDialogFragment = SmsDialogFragment.FACTORY.newInstance(message, -1, "disable", timeSeconds)
                    dlg.show(fm, "SMS Dialog")
                    EventRequest(AnalyticsEvent.ContinuedToSendSMS, ItemType.Feature, MapOption.DisableEmergency).send()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            // The online stop is logged here directly, unlike the start, which is logged by the
            // broadcast handler.
            val logEmergencyHalt = ActivityLog(ActivityLog.ActivityType.EMERGENCY_DISABLED,
                    AppUtils.helper.getServerTimeSeconds().toInt(), null)
            Smart24.getDatabase().insertActivity(logEmergencyHalt)
            setEmergencyState(false)
            EventRequest(AnalyticsEvent.DisabledEmergency).send()
            // The sync layer is told last, after the local flag, the reports and the broadcasts
            // have been set in motion by setEmergencyState.
            SyncManager.INSTANCE.setEmergency(false)
        }
    }

    /**
     * Holds the broadcast action names, preference keys and report names, plus static view
     * references shared by every instance through bindButtons.
     */
    companion object {
        /**
         * These action strings must match the intents that other components broadcast.
         * createFilter registers the receiver for all of them except ACTION_APPLY_THEME.
         */
        private const val ACTION_DRIVE_START = "drive_start"
        private const val ACTION_DRIVE_END = "drive_end"
        private const val ACTION_LAST_REPORT = "last_report_time"
        private const val ACTION_UI_UPDATE = "update_ui"
        private const val ACTION_ONLINE = "online"
        private const val ACTION_OFFLINE = "offline"
        private const val ACTION_MOBILE = "mobile_service"
        private const val ACTION_BADGE_UPDATE = "update_badge"
        private const val ACTION_ACTIVATE_EMERGENCY = "activate_emergency"
        private const val ACTION_DEACTIVATE_EMERGENCY = "deactivate_emergency"
        /**
         * setEmergencyState sends this action. createFilter leaves it out and handleBroadcast has
         * no branch for it, so this fragment's receiver never gets it.
         */
        private const val ACTION_APPLY_THEME = "apply_theme"
        /**
         * This extra key has the same text as ACTION_MOBILE, but extras and actions are separate,
         * so the two do not clash.
         */
        private const val EXTRA_MOBILE_SERVICE = "mobile_service"
        private const val EXTRA_TITLE = "title"
        private const val KEY_PHONE = "phone"
        /**
         * The unread message count read by updateBadge. A missing key counts as 0.
         */
        private const val KEY_UNREAD_COUNT = "unread_count"
        /**
         * The presence of this key, not its value, decides whether a last report time is shown.
         */
        private const val KEY_LAST_REPORT_SENT_TIME = "last_report_sent_time"
        private const val SUB_LEVEL_T1 = "t1"
        private const val REPORT_TRACKING = "tracking"
        private const val REPORT_EMERGENCY_RESET = "emergency_reset"
        /**
         * The request code for the check-in-with-message activity, started through the host
         * activity.
         */
        private const val REPORT_WITH_MESSAGE = 2

        /**
         * Bound to the main looper, so emergency broadcasts posted through it are delivered after
         * the code currently running on the main thread has finished.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())

        /**
         * These are set by bindButtons and read by the static update methods. They keep the views
         * from the most recently bound fragment.
         */
        private var intervalView: TextView? = null
        private var statusView: TextView? = null
        private var lastReportView: TextView? = null
        private var contactsButton: View? = null
        private var incidentButton: View? = null

        /**
         * Builds the filter for the main receiver. Each action here has a matching branch in
         * handleBroadcast.
         */
        private fun createFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction(ACTION_DRIVE_START)
                addAction(ACTION_DRIVE_END)
                addAction(ACTION_LAST_REPORT)
                addAction(ACTION_UI_UPDATE)
                addAction(ACTION_ONLINE)
                addAction(ACTION_OFFLINE)
                addAction(ACTION_MOBILE)
                addAction(ACTION_BADGE_UPDATE)
                addAction(ACTION_ACTIVATE_EMERGENCY)
                addAction(ACTION_DEACTIVATE_EMERGENCY)
            }
        }

        private fun sendActivateBroadcast(broadcastManager: LocalBroadcastManager) {
            val intent = Intent(ACTION_ACTIVATE_EMERGENCY)
            broadcastManager.sendBroadcast(intent)
        }

        private fun sendDeactivateBroadcast(broadcastManager: LocalBroadcastManager) {
            val intent = Intent(ACTION_DEACTIVATE_EMERGENCY)
            broadcastManager.sendBroadcast(intent)
        }

        /**
         * Fills the status and interval texts from the push, emergency and tracking state. Worked
         * examples: an emergency interval of 30 gives "30" with the seconds string, 60 gives "1"
         * with the minute string, and 150 gives 150 / 60 = 2 with the minutes string, because
         * integer division drops the remainder. This requires bindButtons to have run, because
         * both views are read with !!.
         */
        fun updateReportIntervalText() {
            if (Smart24.isPushEnabled()) {
                if (Smart24.isEmergencyActive()) {
                    val interval: Int = AppSettings.emergencyIntervalSeconds
                    statusView!!.setText(R.string.reporting_every)
                    if (interval < 60) {
                        intervalView!!.text = MessageFormat.format("{0} {1}", interval,
                                Smart24.getAppContext().getString(R.string.seconds))
                    } else if (interval == 60) {
                        intervalView!!.text = MessageFormat.format("1 {0}",
                                Smart24.getAppContext().getString(R.string.minute))
                    } else if (interval > 60) {
                        val minutes = interval / 60
                        intervalView!!.text = MessageFormat.format("{0} {1}", minutes,
                                Smart24.getAppContext().getString(R.string.minutes))
                    }
                } else if (AppSettings.trackingEnabled &&
                    NotificationHelper.isLocationEnabledAndPermitted(Smart24.getAppContext())) {
                    // Tracking intervals are checked in this order: exactly 3600 gives "1" with
                    // the hour string; above 3600, 7200 / 60 / 60 = 2 gives the hours string;
                    // exactly 60 gives the minute string; and between 61 and 3599, 300 gives 5
                    // with the minutes string. An interval below 60 matches no branch and leaves
                    // the texts unchanged.
                    val interval: Int = AppSettings.trackingIntervalSeconds
                    statusView!!.setText(R.string.reporting_every)
                    if (interval == 3600) {
                        val hours = interval / 60 / 60
                        intervalView!!.text = MessageFormat.format("{0} {1}", hours,
                                Smart24.getAppContext().getString(R.string.hour))
                    } else if (interval > 3600) {
                        val hours = interval / 60 / 60
                        intervalView!!.text = MessageFormat.format("{0} {1}", hours,
                                Smart24.getAppContext().getString(R.string.hours))
                    } else if (interval == 60) {
                        val minutes = interval / 60
                        intervalView!!.text = MessageFormat.format("{0} {1}", minutes,
                                Smart24.getAppContext().getString(R.string.minute))
                    } else if (interval > 60) {
                        val minutes = interval / 60
                        intervalView!!.text = MessageFormat.format("{0} {1}", minutes,
                                Smart24.getAppContext().getString(R.string.minutes))
                    }
                } else {
                    // Tracking is off, or location is off or not permitted, so no interval is
                    // shown and the status says reporting is off.
                    intervalView!!.text = ""
                    statusView!!.setText(R.string.tracking_off_not_reporting)
                }
            } else {
                // With push off, the texts match what the offline broadcast writes.
                intervalView!!.text = ""
                statusView!!.setText(R.string.no_internet)
            }
        }

        /**
         * Shows a no-initial-report message until the last-sent time is stored. After that, it
         * formats the stored time and shows it without its first five characters.
         */
        fun updateLastReportText() {
            if (!AppPrefs.getInstance().contains(KEY_LAST_REPORT_SENT_TIME)) {
                lastReportView!!.setText(R.string.no_initial_report)
            } else {
                val lastReportTime = AppUtils.helper.getAdjustedDateTime(
                    AppPrefs.getInstance().getLong(KEY_LAST_REPORT_SENT_TIME, 0))
                // substring(5) throws if the formatted time is shorter than five characters.
                val shortDate = lastReportTime.substring(5)
                lastReportView!!.text = shortDate
            }
        }

        fun updateContactsVisibility() {
            // This does nothing unless the call manager feature is enabled, so the button then
            // stays as bindButtons left it, hidden. Before bindButtons runs, the method returns
            // without changes.
            if (FeatureFlags.isCallManagerEnabled()) {
                if (contactsButton == null) return
                val visible =
                    if (AppSettings.contacts.size == 0) View.GONE else View.VISIBLE
                contactsButton!!.visibility = visible
            }
        }

        fun updateIncidentVisibility() {
            // The contact is loaded even when the button is not bound yet, and the result is then
            // discarded.
            val incidentContact = FeatureFlags.loadGsiContact()
            val visible = if (incidentContact != null) View.VISIBLE else View.GONE
            if (incidentButton == null) return
            incidentButton!!.visibility = visible
        }

        /**
         * Sets the global emergency flag, sends the matching report and posts the activate or
         * deactivate broadcast, which handleBroadcast turns into logging and view refreshes. A
         * null argument throws at the !!.
         */
        fun setEmergencyState(active: Boolean?) {
            Smart24.setEmergencyActive(active!!)
            val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(Smart24.getAppContext())
            if (active) {
                // Only activation vibrates and sends a tracking report. Deactivation sends the
                // emergency reset report.
                vibrate()
                PushActions.sendReport(REPORT_TRACKING)
                // Posting through mainHandler delays the broadcast, so it arrives after the
                // current call returns. The apply-theme broadcast and the location request update
                // below therefore run first.
                mainHandler.post { sendActivateBroadcast(broadcastManager) }
            } else {
                PushActions.sendReport(REPORT_EMERGENCY_RESET)
                mainHandler.post { sendDeactivateBroadcast(broadcastManager) }
            }
            broadcastManager.sendBroadcast(Intent(ACTION_APPLY_THEME))
            // The location request is refreshed here, after the flag changes, so the request
            // matches the new emergency state.
            LocationHandler.instance.updateLocationRequest()
        }

        /**
         * Gives a one-second buzz, and only on devices that have a vibrator.
         */
        private fun vibrate() {
            val vibrator = Smart24.getAppContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                // Android O and later take a VibrationEffect at the default strength. Older
                // versions use the deprecated duration overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(1000)
                }
            }
        }
    }
}
