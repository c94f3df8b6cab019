/*
 * A base activity that does app-wide location setup when it is created, but only while
 * Smart24.locationActive is false. It then sets that flag, so later activities skip the setup. On
 * every resume it checks whether device location is on. If it is off, it shows a dialog that
 * cannot be dismissed and that opens the system location settings. A result for request code 2
 * becomes a checkin report tied to the last known location. Subclasses style their bar with
 * setupToolbar and applyEmergencyTheme.
 */
package com.calsatra.push.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.calsatra.push.AppPrefs
import com.calsatra.push.GeofenceManager
import com.calsatra.push.MobileServiceStateListener
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.global.LocationHandler
import com.calsatra.push.global.ReportSender
import com.calsatra.push.inspection.FeatureFlags
import com.calsatra.push.utils.AppSettings
import com.calsatra.push.utils.AppUtils2
import com.afollestad.materialdialogs.MaterialDialog
import org.json.JSONObject

open class BaseActivity : AppCompatActivity() {

    private val tag: String = BaseActivity::class.java.name

    private var locationDialog: MaterialDialog? = null
    private var activity: BaseActivity? = null

    /**
     * Sends nothing when no last location is known. The "message" key is left out when the message
     * is null.
     */
    private fun sendCheckin(message: String?, cannedId: Int) {
        LocationHandler.lastLocation?.let { location ->
            val data = JSONObject()
            data.put("canned_id", cannedId)
            message?.let { data.put("message", it) }

            ReportSender.Companion.sendLocationReport(location, "checkin", data, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 2 with non-null data triggers a checkin. A missing "position" extra
        // arrives as -1.
        if (requestCode == 2 && data != null) {
            sendCheckin(data.getStringExtra("message"), data.getIntExtra("position", -1))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        activity = this
        // Sets the companion lateinit field, so sharedPreferenceManager can be read only after
        // some BaseActivity has run onCreate. Reading it earlier throws.
        sharedPreferenceManager = AppPrefs.getInstance()
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (!Smart24.locationActive) {
            Smart24.registerReceivers()

            Smart24.scheduleLocationJob()

            // Both parsers fall back to built-in defaults when nothing is stored. Features must be
            // parsed before the isSearchLightEnabled check below.
            AppSettings.parseSettings(AppPrefs.getInstance().getStringValue("app_settings", AppUtils2.getDefaultSettings().toString()))
            FeatureFlags.parseAppFeatures(sharedPreferenceManager.getStringValue("app_features", AppUtils2.getEnabledFeatures()))
            telephonyManager.listen(MobileServiceStateListener(), PhoneStateListener.LISTEN_SERVICE_STATE)
            if (FeatureFlags.isSearchLightEnabled()) {
                GeofenceManager.getInstance().reregisterAll()
            }
        }

        // Set after the guarded block, so that block runs only for activities created while the
        // flag was still false.
        Smart24.setLocationActive(true)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed and cleared here so the dialog does not outlive the activity's window.
        locationDialog?.let {
            it.dismiss()
            locationDialog = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        AppUtils2.logDebug(tag, "onRequestPermissionsResult")
    }

    override fun onResume() {
        super.onResume()
        // The isShowing check keeps repeated resumes from stacking a second dialog over one
        // already visible.
        if (!AppUtils2.isLocationEnabled(this) && locationDialog?.isShowing != true) {
            showLocationServiceDialog()
        }
    }

    private fun showLocationServiceDialog() {
        locationDialog = MaterialDialog.Builder(this).title(getString(R.string.location_service_required)).content(getString(R.string.please_open_settings_below)).positiveText(getString(R.string.settings_c))
        .positiveColor(ContextCompat.getColor(this, R.color.colorGreen)).onPositive{ dialog, _ -> openLocationSettings(this, dialog)}.build()
        // Back and outside touches are disabled, so the settings button is the user's only way
        // out.
        locationDialog!!.setCancelable(false)
        locationDialog!!.setCanceledOnTouchOutside(false)
        locationDialog!!.show()
    }

    fun applyEmergencyTheme() {
        val isEmergency = Smart24.isEmergencyActive()

        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The status bar uses the emergency highlight color while an emergency is active, and the
        // dark primary color otherwise.
        window.statusBarColor = ContextCompat.getColor(this, if (isEmergency) R.color.colorEmergencyHighlight else R.color.colorPrimaryDark)
        if (isEmergency) {
            // Needs an action bar to be set already, for example by setupToolbar. Otherwise the !!
            // throws.
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorEmergency)))
        } else {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)))
        }
    }

    companion object {

        lateinit var sharedPreferenceManager: AppPrefs

        /**
         * Opens the system location settings screen. The dialog argument is not used.
         */
        private fun openLocationSettings(activity: BaseActivity, dialog: MaterialDialog) {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    /**
     * The toolbar must contain a TextView with id toolbar_title. Its font and text are set before
     * it becomes the action bar, which then shows the up arrow.
     */
    fun setupToolbar(toolbarId: Int, titleStringId: Int) {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(toolbarId)

        (toolbar.findViewById<View>(R.id.toolbar_title) as TextView).typeface = TypefaceLoader.getBoldTypeface()
        (toolbar.findViewById<View>(R.id.toolbar_title) as TextView).text = getString(titleStringId)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
