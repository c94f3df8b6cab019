/*
 * Shows a screen of incident alert pages, one page per subscribed country, in a horizontal
 * ViewPager2 with a dot indicator, and lets the user switch alert type, add or remove countries
 * and open detail screens. On creation it reads the alert type from the intent, builds the layout,
 * then loads the stored subscriptions and builds the pager once they arrive. The pager adapter is
 * handed callbacks that change this activity's shared subscriptions list, the local database,
 * topic subscriptions and the pager position. Local online/offline broadcasts and the push flag
 * read in onResume switch between the content layout and an offline message.
 */
package com.calsatra.push.activity.incident

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.rd.PageIndicatorView
import com.calsatra.push.ArimoRegularTextView
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.activity.BaseActivity
import com.calsatra.push.inspection.AlertType
import com.calsatra.push.inspection.IncidentAlertNotification
import com.calsatra.push.inspection.IncidentSubscription
import com.calsatra.push.utils.AppUtils

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.Json

class IncidentController : BaseActivity() {

    /**
     * Set when the receiver is registered in onCreate and used again in onDestroy to unregister
     * the same receiver.
     */
    private var localBroadcastManager: LocalBroadcastManager? = null
    private var connectivityReceiver: BroadcastReceiver? = null
    /**
     * Kept so that each rebuild of the pager can unregister the previous callback before adding a
     * new one.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Replaced by the "IncidentDataType" intent extra when present, and later by the adapter's
     * alert type callback; it sets the title, the offline text and the adapter.
     */
    private var alertType: AlertType = AlertType.Alert
    /**
     * The activity's own list of shown subscriptions; the adapter gets a copy of it, so adds and
     * removes must be applied to both.
     */
    private val subscriptions: MutableList<IncidentSubscription> = mutableListOf()

    /**
     * The indicator always shows one more dot than there are subscriptions, so three subscriptions
     * give four dots.
     */
    private fun addSubscription(subscription: IncidentSubscription) {
        subscriptions.add(subscription)
        findViewById<PageIndicatorView>(R.id.incident_pager_indicator).count = subscriptions.size + 1
    }

    private fun showNotificationDialog(notification: IncidentAlertNotification) {
        // Both buttons use the incident blue colour; only the positive button changes stored
        // state, and the dialog can also be cancelled by back or by touching outside it.
        MaterialDialog.Builder(this)
            .title(getString(R.string.enable_notifications))
            .content(getString(R.string.enable_notifications_message))
            .positiveText(getString(R.string.enable))
            .positiveColor(ContextCompat.getColor(this, R.color.incidentBlue))
            .negativeText(getString(R.string.no_thanks))
            .negativeColor(ContextCompat.getColor(this, R.color.incidentBlue))
            .onNegative { materialDialog, dialogAction ->
                dismissNotificationDialog(materialDialog, dialogAction)
            }.onPositive { materialDialog, dialogAction ->
                enableNotifications(notification, materialDialog, dialogAction)
            }.build()
            .apply {
                setCancelable(true)
                setCanceledOnTouchOutside(true)
                show()
            }
    }

    private fun dismissNotificationDialog(dialog: MaterialDialog, which: DialogAction) {
        // Do nothing
    }

    private fun enableNotifications(
        notification: IncidentAlertNotification,
        dialog: MaterialDialog,
        which: DialogAction
    ) {
        // The database call returns whether the update took effect, and the confirmation toast is
        // shown only in that case.
        if (Smart24.getDatabase().updateIncidentNotification(
                notification.country,
                true
            )
        ) {
            // The country name is put into the localized message through its format placeholder.
            val notificationEnabled = String.format(applicationContext.getString(R.string.notification_enabled), notification.country)
            Toast.makeText(
                this,
                notificationEnabled,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Shows the progress bar and loads the alert topics for the current country off the main
     * thread before reading the stored subscriptions.
     */
    private fun getAllSubscription() {

        findViewById<ProgressBar>(R.id.incident_progress_bar).visibility = View.VISIBLE

        CoroutineScope(Dispatchers.IO).launch {

            AlertTopics.loadIfNeeded(getCurrentCountry()) {
                CoroutineScope(Dispatchers.IO).launch {
                    // The database read, the list changes and the pager setup all run on the main
                    // thread, because they touch views and the list the adapter callbacks also
                    // change.
                    withContext(Dispatchers.Main) {
                        // Cleared first so that a repeated load replaces the list instead of
                        // appending duplicates.
                        subscriptions.clear()

                        val githubAlerts = Smart24.getDatabase().getCountrySubscriptions()

                        val sortedList: MutableList<IncidentAlertNotification> = mutableListOf()

                        // The notification for the current country goes first
                        githubAlerts.forEach { notification ->
                            if (notification.country == getCurrentCountry()) {
                                notification.setCurrentCountry(true)
                                // Inserting at index 0 moves the current country to the front, so
                                // stored [A, B, C] with B current becomes [B, A, C]; if several
                                // entries match, the last one ends up first.
                                sortedList.add(0, notification)
                            } else {
                                sortedList.add(notification)
                            }
                        }

                        sortedList.forEach { newNotification ->
                            val newSub = IncidentSubscription(
                                newNotification.slug,
                                newNotification.country,
                                "",
                                newNotification.country == getCurrentCountry()
                            )

                            subscriptions.add(newSub)
                        }

                        // The adapter is built only after the list is filled, because it receives
                        // a copy of the list.
                        setupViewPager()

                        findViewById<PageIndicatorView>(R.id.incident_pager_indicator).count = subscriptions.size + 1
                    }
                }
            }
        }
    }

    private fun getCurrentCountry() : String {
        return AppUtils.helper.getCurrentCountry()
    }

    private fun connectivityFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("online")
        filter.addAction("offline")
        return filter
    }

    private fun handleConnectivityIntent(intent: Intent) {
        // An intent without an action is ignored, and actions other than the two below do nothing.
        val action = intent.action ?: return
        when (action) {
            "online" -> {
                showOnlineState()
            }
            "offline" -> {
                showOfflineState()
            }
        }
    }

    private fun registerConnectivityReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleConnectivityIntent(intent)
            }
        }
        localBroadcastManager?.registerReceiver(connectivityReceiver!!, connectivityFilter())
    }

    private fun setupLayout() {
        setContentView(R.layout.incident_activity)
        setupAppBar()
    }

    private fun showOfflineState() {
        findViewById<LinearLayout>(R.id.incident_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.incident_offline).visibility = View.VISIBLE

        // The alert type name is lowercased with the default locale and put into the offline
        // message.
        val dataType = String.format(applicationContext.getString(R.string.incident_alert_offline), alertType.displayName.lowercase(Locale.getDefault()))

        findViewById<ArimoRegularTextView>(R.id.incident_alert_offline).text =
            dataType
    }

    private fun showOnlineState() {
        findViewById<LinearLayout>(R.id.incident_offline).visibility = View.GONE
        findViewById<LinearLayout>(R.id.incident_layout).visibility = View.VISIBLE
    }

    private fun setupAppBar() {
        val toolbar = findViewById<Toolbar>(R.id.tracking_app_bar)
        val titleView =
            toolbar.findViewById<TextView>(R.id.toolbar_title)
        // Called again whenever the alert type changes, so the title always follows the current
        // type.
        titleView.typeface = TypefaceLoader.getBoldTypeface()
        titleView.text = alertType.displayName
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Builds a new adapter each time it runs; the lambdas below are its callbacks for alert type
     * changes, removing a country, adding a country by slug, opening alert details, opening threat
     * reports and toggling the progress bar.
     */
    private fun setupViewPager() {
        val viewPager = findViewById<ViewPager2>(R.id.incident_pager)

        val viewPagerAdapter = IncidentPagerAdapter(
            alertType,
            subscriptions.toMutableList(),
            this,
            { alertType ->
                val itemPosition = findViewById<ViewPager2>(R.id.incident_pager).currentItem

                this.alertType = alertType
                setupAppBar()
                setupViewPager()
                val pager = findViewById<ViewPager2>(R.id.incident_pager)
                // The saved position is set back 10 ms later, after the new adapter has been
                // attached.
                pager.postDelayed({
                    findViewById<ViewPager2>(R.id.incident_pager).currentItem = itemPosition
                }, 10)
            },
            { subscription ->
                val itemPosition =
                    findViewById<ViewPager2>(R.id.incident_pager).currentItem

                // The country is removed from the local list, the database and its push topic
                // before the adapter is updated, so all of them stay in step.
                subscriptions.remove(subscription)
                Smart24.getDatabase().deleteCountrySubscription(subscription.title)

                // Topic names are the fixed "s24.gsi." prefix followed by the slug, matching the
                // name used when subscribing.
                val topic = "s24.gsi." + subscription.slug
                AlertTopics.setTopicSubscribed(topic, false)

                (findViewById<ViewPager2>(R.id.incident_pager).adapter as IncidentPagerAdapter).removeSubscriptions(
                    listOf(subscription),
                    itemPosition
                )

                val pager = findViewById<ViewPager2>(R.id.incident_pager)
                // After a removal the pager moves back one page, so removing from page 3 shows
                // page 2, while page 0 stays at 0.
                if (itemPosition == 0) {
                    pager.postDelayed({
                        findViewById<ViewPager2>(R.id.incident_pager).currentItem = 0
                    }, 10)
                } else {
                    pager.postDelayed({
                        findViewById<ViewPager2>(R.id.incident_pager).currentItem =
                            itemPosition - 1
                    }, 10)
                }

                findViewById<PageIndicatorView>(R.id.incident_pager_indicator).count = subscriptions.size + 1

            },
            { slug ->

                if (!Smart24.getDatabase().isCountrySubscribed(slug)) {

                    findViewById<ProgressBar>(R.id.incident_progress_bar).visibility = View.VISIBLE

                    val alertRepository = AlertRepository()
                    alertRepository.fetchCountryAlert(slug) { success, data ->
                        if (success && data != null) {
                            // Unknown keys in the fetched data are skipped instead of failing the
                            // decode.
                            val json = Json { ignoreUnknownKeys = true }
                            val incidentNotification = json.decodeFromString<IncidentSubscription>(data.toString())
                            val topic = "s24.gsi." + incidentNotification.slug
                            AlertTopics.setTopicSubscribed(topic, true)
                            val notification = IncidentAlertNotification(
                                incidentNotification.title,
                                incidentNotification.slug,
                                false
                            )
                            // The insert result decides whether the new country is shown; if it
                            // fails, the topic stays subscribed but no page is added.
                            val enabled = Smart24.getDatabase().insert(notification)

                            if (enabled) {
                                addSubscription(incidentNotification)
                                (findViewById<ViewPager2>(R.id.incident_pager).adapter as IncidentPagerAdapter).addSubscriptions(
                                    listOf(incidentNotification)
                                )

                                // Jumps to the new page, the last index of the list, for example
                                // index 4 when there are now five subscriptions.
                                findViewById<ViewPager2>(R.id.incident_pager).postDelayed({
                                    findViewById<ViewPager2>(R.id.incident_pager).currentItem =
                                        subscriptions.size - 1
                                }, 10)

                                showNotificationDialog(notification)
                            }
                        } else {
                            // Shown for a failed fetch or missing data, with the slug put into the
                            // message.
                            val dataNotAvailable = String.format(applicationContext.getString(R.string.no_data_available), slug)
                            Toast.makeText(
                                this,
                                dataNotAvailable,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        // The progress bar is hidden on both success and failure.
                        findViewById<ProgressBar>(R.id.incident_progress_bar).visibility =
                            View.GONE
                    }
                }
            },
            {
                val intent = Intent(
                    this,
                    AlertDetailsView::class.java
                )
                // The item is passed as a Parcelable, so the cast fails if the adapter sends
                // another type.
                intent.putExtra("Alerts", it as Parcelable)
                startActivity(intent)
            },
            {
                val intent = Intent(
                    this,
                    ThreatReportDetailsView::class.java
                )
                intent.putExtra("ThreatReportData", it as Parcelable)
                startActivity(intent)
            },
            {
                findViewById<ProgressBar>(R.id.incident_progress_bar).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
        )

        viewPager.adapter = viewPagerAdapter

        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL)

        // Without this step, each rebuild would add another callback to the same pager.
        pageChangeCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Keeps the dot indicator on the same page as the pager when the user swipes.
                findViewById<PageIndicatorView>(R.id.incident_pager_indicator).setSelection(
                    position
                )
            }
        }
        viewPager.registerOnPageChangeCallback(pageChangeCallback!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages take the screen's callbacks, so they are not restored but built again once
        // the subscriptions load (the pager saves no state either).
        super.onCreate(null)

        // The receiver is registered before the layout exists, so every later step relies on the
        // views being set up before the first broadcast arrives.
        registerConnectivityReceiver()

        (intent.getSerializableExtra("IncidentDataType") as? AlertType)?.let {
            this.alertType = it
        }

        setupLayout()

        getAllSubscription()
    }

    override fun onResume() {
        super.onResume()
        // On each resume the push flag decides the shown state, overriding whatever the last
        // connectivity broadcast set.
        if (Smart24.isPushEnabled()) {
            showOnlineState()
        } else {
            showOfflineState()
        }
    }

    override fun onDestroy() {
        // Unregisters the receiver registered in onCreate, so it no longer calls into this
        // activity once it is destroyed.
        connectivityReceiver?.let { localBroadcastManager?.unregisterReceiver(it) }
        super.onDestroy()
    }
}
