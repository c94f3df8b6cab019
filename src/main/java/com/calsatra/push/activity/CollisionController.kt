/*
 * A collision countdown screen that wakes the device, appears over the lock screen, shows the
 * remaining seconds sent by local broadcast, and closes when the collision ends. The receiver is
 * created once in onCreate. It is registered in onResume and unregistered in onPause, so updates
 * arrive only while the screen is in front. On resume the screen finishes at once if DriveManager
 * reports no accident info. Cancel stops the collision, logs an analytics event and closes the
 * screen. Alert admin marks the admin as alerted and logs an event but keeps the screen open. Back
 * presses are ignored.
 */
package com.calsatra.push.activity

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.DriveManager
import com.calsatra.push.R
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.utils.AppUtils2

class CollisionController : AppCompatActivity() {

    private val tag: String = CollisionController::class.java.name

    private var receiver: BroadcastReceiver? = null
    private var localBroadcastManager: LocalBroadcastManager? = null

    private fun createIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        // These two actions are the only ones handleCollisionIntent reacts to. Any other action
        // would be ignored even if it were added here.
        filter.addAction("kNotificationCollisionRemainingTime")
        filter.addAction("kNotificationCollisionEnded")
        return filter
    }

    private fun setupReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Passes every matching broadcast to handleCollisionIntent through the companion
                // helper.
                dispatchIntent(this@CollisionController, intent)
            }
        }
    }

    private fun setupWindow() {
        // Called before setContentView, which the window feature request requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // On API 27 and later, the activity methods are used and the keyguard is asked to dismiss.
        // Older versions get the same effect through window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        setContentView(R.layout.activity_collision_controller)

        findViewById<Button>(R.id.cancelButton).setOnClickListener { onCancelClicked(it) }
        findViewById<Button>(R.id.alertAdminButton).setOnClickListener { onAlertAdminClicked(it) }
    }

    private fun onCancelClicked(view: View) {
        DriveManager.cancelCollision()
        EventRequest(AnalyticsEvent.CancelledCollisionResponse).send()
        finish()
    }

    private fun onAlertAdminClicked(view: View) {
        // Only records the alert. Unlike cancel, it leaves the countdown running and the screen
        // open.
        DriveManager.setAdminAlerted(true)
        EventRequest(AnalyticsEvent.AlertedAdmin).send()
    }

    override fun onBackPressed() {
        // no need to do anything
        // disabling back button during countdown
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupWindow()
        setupReceiver()
    }

    override fun onPause() {
        super.onPause()

        AppUtils2.logDebug(tag, "onPause")
        // Pairs with the registration in onResume. Both fields are set in onCreate, which always
        // runs before onPause.
        localBroadcastManager!!.unregisterReceiver(receiver!!)
    }

    override fun onResume() {
        super.onResume()

        AppUtils2.logDebug(tag, "onResume")
        localBroadcastManager!!.registerReceiver(receiver!!, createIntentFilter())
        // The receiver is registered before this check, so finishing here still passes through
        // onPause, which unregisters it.
        if (DriveManager.getAccidentInfo() == null) {
            finish()
        }
    }

    private fun handleCollisionIntent(intent: Intent) {
        when (intent.action) {
            "kNotificationCollisionRemainingTime" -> {
                // Defaults to 0 when the extra is missing. The value is shown as plain digits, so
                // 15 appears as "15".
                val remaining = intent.getLongExtra("remainingSeconds", 0)
                val targetView = findViewById<ArimoBoldTextView>(R.id.remainingTimeText)
                targetView.text = remaining.toString()
            }

            "kNotificationCollisionEnded" -> {
                finish()
            }
        }
    }

    companion object {

        private fun dispatchIntent(controller: CollisionController, intent: Intent) {
            controller.handleCollisionIntent(intent)
        }
    }
}
