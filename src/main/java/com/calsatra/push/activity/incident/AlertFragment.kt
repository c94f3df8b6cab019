/*
 * Shows the alerts of one incident subscription in a list, with its title and buttons to open the
 * threat report or unsubscribe. The host sets selectedAlert before the view is set up.
 * onActivityCreated then binds the list to an AlertsAdapter over alerts, starts a fetch through
 * AlertRepository, and fills in the title and buttons. User actions and the loading state go out
 * only through the four constructor callbacks, so the fragment changes no subscription itself.
 */
package com.calsatra.push.activity.incident

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.R
import com.calsatra.push.inspection.AlertType
import com.calsatra.push.inspection.Alerts
import com.calsatra.push.inspection.IncidentSubscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AlertFragment(
    view: (AlertType) -> Unit,
    unsubscribe: (IncidentSubscription) -> Unit,
    itemClick: (Alerts) -> Unit,
    loadingNetwork: (Boolean) -> Unit
) : IncidentPageFragment() {
    private val onAction = view
    private val onUnsubscribe = unsubscribe
    private val onItemClick = itemClick
    private val onLoadingNetwork = loadingNetwork
    /**
     * Must be set before onActivityCreated runs. While it is null, no fetch starts, the title
     * keeps its layout text, the unsubscribe button stays visible and neither button's click
     * reaches the host.
     */
    var selectedAlert: IncidentSubscription? = null
    /**
     * Handed to the adapter at setup. fetchAlerts swaps this reference rather than editing the
     * list, so the adapter learns of new data only through updateAlerts.
     */
    var alerts = mutableListOf<Alerts>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.incident_alert_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.alertList).adapter = AlertsAdapter(requireContext(), alerts, onItemClick)
        // With reverse layout, position 0 sits at the bottom. Because fetchAlerts reverses the
        // fetched order, a response [a, b, c] is stored as [c, b, a] and shows a at the top and c
        // at the bottom.
        requireView().findViewById<RecyclerView>(R.id.alertList).layoutManager = LinearLayoutManager(requireContext()).apply {
            setReverseLayout(true)
            setStackFromEnd(true)
        }

        // The fetch completes later, so the title and buttons below are set up without waiting for
        // it.
        fetchAlerts()
        showTitle()
        setupButtons()
        updateButtons()
    }

    private fun fetchAlerts() {
        if (selectedAlert == null) return
        // Loading is signalled only after the null check, so a fragment with no selected alert
        // never reports loading.
        onLoadingNetwork(true)
        CoroutineScope(Dispatchers.IO).launch {
            val repository = AlertRepository()
            repository.fetchAlerts(selectedAlert!!.slug) { success, array ->
                // Results are parsed and shown on the main thread; the list is only refreshed while the view exists.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.Main) {
                        if (success && array != null) {
                            val groupCandidate = mutableListOf<Alerts>()
                            for (i in 0 until array.length()) {
                                val obj = array.getJSONObject(i)
                                // Each JSON object is turned back into a string and decoded into
                                // Alerts, skipping keys the class does not declare.
                                groupCandidate.add(Json { ignoreUnknownKeys = true }.decodeFromString(obj.toString()))
                            }
                            // An empty response keeps the alerts already held, but the adapter is
                            // still handed that list below.
                            if (groupCandidate.isNotEmpty()) {
                                alerts = groupCandidate.reversed() as MutableList<Alerts>
                            }
                            view?.findViewById<RecyclerView>(R.id.alertList)?.let { recyclerView ->
                                (recyclerView.adapter as AlertsAdapter).updateAlerts(alerts)
                            }
                        }
                        // Runs on failure too, so the host's loading state is cleared whether or
                        // not alerts arrived.
                        onLoadingNetwork(false)
                    }
                }
            }
        }
    }

    private fun showTitle() {
        val alert = selectedAlert ?: return
        requireView().findViewById<ArimoBoldTextView>(R.id.alertTitle).text = alert.title
    }

    private fun updateButtons() {
        // True shows the location icon and hides the unsubscribe button. False or no selection
        // does the reverse.
        if (selectedAlert?.userLocation == true) {
            requireView().findViewById<ImageView>(R.id.userLocationIcon).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.unsubscribeButton).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.userLocationIcon).visibility = View.GONE
            requireView().findViewById<Button>(R.id.unsubscribeButton).visibility = View.VISIBLE
        }
    }

    private fun setupButtons() {
        requireView().findViewById<Button>(R.id.viewReportButton).setText("View ${AlertType.ThreatReport.displayName}")
        // Assigning paintFlags replaces any other paint flags on the button with underline alone.
        requireView().findViewById<Button>(R.id.viewReportButton).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<Button>(R.id.viewReportButton).setOnClickListener {
            selectedAlert?.let { onAction(AlertType.ThreatReport) }
        }

        requireView().findViewById<Button>(R.id.unsubscribeButton).setOnClickListener {
            selectedAlert?.let { alert ->
                onUnsubscribe(alert)
            }
        }
    }
}
