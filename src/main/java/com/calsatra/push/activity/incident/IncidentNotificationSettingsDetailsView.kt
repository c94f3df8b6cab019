/*
 * Shows per-country incident alert settings as a list, with one master switch that turns every
 * country on or off at once. onCreate starts a background load and builds the views right away
 * from the still-empty list. Once AlertTopics has loaded for the current country, the rows are
 * read from the database and the list is rebuilt. Each toggle, from the master switch or a row,
 * writes the flag to the database and sets the "s24.gsi.<slug>" topic. It then updates the shared
 * subscriptions list and refreshes either the adapter or the master switch.
 */
package com.calsatra.push.activity.incident

import android.os.Bundle
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.activity.BaseActivity
import com.calsatra.push.inspection.IncidentAlertNotification
import com.calsatra.push.utils.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IncidentNotificationSettingsDetailsView : BaseActivity() {
    /**
     * Starts empty and is replaced first by the database rows, then by the reordered list from
     * setupRecyclerView. Both toggle paths change its items in place.
     */
    private var subscriptions = listOf<IncidentAlertNotification>()

    private fun updateSwitchState() {
        // On when at least one row is enabled, so an empty list shows the switch off.
        findViewById<Switch>(R.id.metaFieldSwitch).isChecked =
                subscriptions.filter { it.notificationEnabled }.isNotEmpty()
    }

    private fun setupView() {
        setContentView(R.layout.incident_notification_settings_details)

        setupToolbar()
        updateSwitchState()

        findViewById<Switch>(R.id.metaFieldSwitch).setOnClickListener {
            onSwitchClicked()
        }

        setupRecyclerView()
    }

    private fun onSwitchClicked() {
        // The click has already flipped the switch, so this is the new state applied to every row.
        var checked = findViewById<Switch>(R.id.metaFieldSwitch).isChecked
        // map hands back the same objects after changing them; the database write and topic change
        // happen once per country.
        subscriptions = subscriptions.map {
            it.notificationEnabled = checked

            Smart24.getDatabase().updateIncidentNotification(it.country, checked)

            val gsiTopic = "s24.gsi.${it.slug}"

            AlertTopics.setTopicSubscribed(gsiTopic, checked)

            return@map it
        }
        val adapter = findViewById<RecyclerView>(R.id.alertList).adapter as? SubscriptionAdapter
        adapter?.setSubscriptions(
                this.subscriptions
        )
        adapter?.notifyDataSetChanged()
    }

    private fun setupRecyclerView() {
        // Puts the current country at index 0, marks it, and keeps the others in order. Example
        // with current B and list [A, B, C]: the loop gives [B, A, C], and reverse gives [C, A,
        // B].
        val sorted = mutableListOf<IncidentAlertNotification>()
        for (subscription in subscriptions) {
            if (subscription.country == getCurrentCountry()) {
                subscription.currentCountry = true
                sorted.add(0, subscription)
                continue
            }
            sorted.add(subscription)
        }

        sorted.reverse()
        subscriptions = sorted

        val adapter = SubscriptionAdapter(sorted) { subscription, isChecked ->
            Smart24.getDatabase().updateIncidentNotification(subscription.country, isChecked)

            val gsiTopic = "s24.gsi.${subscription.slug}"
            AlertTopics.setTopicSubscribed(gsiTopic, isChecked)

            // Only the matching country changes, and the adapter isn't notified because the row's
            // own switch already shows the new state.
            subscriptions = subscriptions.map {
                if (it.country == subscription.country) {
                    it.notificationEnabled = isChecked
                }
                return@map it
            }

            updateSwitchState()
        }

        findViewById<RecyclerView>(R.id.alertList).adapter = adapter

        val linearLayoutManager = LinearLayoutManager(applicationContext)
        // Drawing the list in reverse undoes the reverse() above, so the example [C, A, B] is
        // shown as B, A, C, with the current country first.
        linearLayoutManager.reverseLayout = true
        linearLayoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.alertList).layoutManager = linearLayoutManager
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.incidentAlertNotificationAppBar)
        toolbar.findViewById<TextView>(R.id.toolbar_title).apply {
            text = getString(R.string.incident_alert_notifications)
        }
        setSupportActionBar(toolbar)
        // setSupportActionBar has just run, so the action bar is set here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    private fun loadAllSubscriptions() {
        CoroutineScope(Dispatchers.IO).launch {
            AlertTopics.loadIfNeeded(getCurrentCountry()) {
                CoroutineScope(Dispatchers.IO).launch {
                    // Views may only be touched on the main thread
                    withContext(Dispatchers.Main) {
                        subscriptions = Smart24.getDatabase().getCountrySubscriptions()
                        // Rebuilds the adapter from the newly loaded rows before the same list is
                        // handed to it again and the master switch is recomputed.
                        setupRecyclerView()
                        val adapter = findViewById<RecyclerView>(R.id.alertList).adapter as? SubscriptionAdapter
                        adapter?.setSubscriptions(
                                this@IncidentNotificationSettingsDetailsView.subscriptions
                        )
                        adapter?.notifyDataSetChanged()
                        updateSwitchState()
                    }
                }
            }
        }
    }

    private fun getCurrentCountry(): String {
        return AppUtils.helper.getCurrentCountry()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only starts the load; its result is applied on the main thread later, after setupView
        // has created the views it uses.
        loadAllSubscriptions()

        setupView()
    }
}
