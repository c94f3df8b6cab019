/*
 * Shows the threat reports for one incident subscription and forwards user actions to the host
 * through callbacks passed to the constructor. onCreateView inflates the layout. onActivityCreated
 * attaches an empty adapter and a bottom-anchored layout to the list, then starts a background
 * fetch keyed by the subscription's slug. When the fetch succeeds, the JSON is decoded on the main
 * thread and the list gets a new adapter. The title, buttons and fetch all read `report`, so it
 * must be set before onActivityCreated runs.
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
import com.calsatra.push.inspection.IncidentSubscription
import com.calsatra.push.inspection.ThreatReportData
import com.calsatra.push.inspection.ThreatReports
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ThreatReportFragment(
    view: (AlertType) -> Unit,
    unsubscribe: (IncidentSubscription) -> Unit,
    itemClick: (ThreatReportData) -> Unit,
    loadingNetwork: (Boolean) -> Unit
): IncidentPageFragment() {

    /**
     * While this is null, no fetch runs, the title is not set, the unsubscribe button is shown and
     * both button clicks do nothing.
     */
    var report: IncidentSubscription? = null

    /** "View Alert" button **/
    private val viewCallback = view

    /** unsubscribe button **/
    private val unsubscribeCallback = unsubscribe

    private val itemClickCallback = itemClick
    private val loadingCallback = loadingNetwork
    /**
     * Starts empty, so the first adapter shows no rows until a successful fetch replaces the whole
     * list.
     */
    private var reports: List<ThreatReportData> = mutableListOf()

    @OptIn(ExperimentalSerializationApi::class)
    private fun fetchThreatReports() {
        if (report != null) {
            // Paired with the loadingCallback(false) call below, which runs whether or not the
            // fetch succeeded, so the host's loading state is cleared on failure too.
            loadingCallback(true)
            CoroutineScope(Dispatchers.IO).launch {
                val slugRepitory = AlertRepository()

                slugRepitory.fetchSlugDetail(report!!.slug) { success, data ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // The adapter swap and the host callback touch views, so they run on the
                        // main thread even though the fetch reply arrives on an IO coroutine.
                        withContext(Dispatchers.Main) {
                            if (success) {
                                val nd = Json {
                                    // Fields in the response that ThreatReports does not declare
                                    // are skipped instead of failing the decode.
                                    ignoreUnknownKeys = true
                                }

                                val decoded =
                                    nd.decodeFromString<ThreatReports>(data.toString())
                                this@ThreatReportFragment.reports = decoded.content
                                // view is null if the fragment's view has been destroyed before
                                // the reply arrives, and the update is then skipped. A fresh
                                // adapter is built rather than updating the old one.
                                view?.findViewById<RecyclerView>(R.id.reportList)?.let { it.adapter = ThreatReportAdapter(it.context, reports, itemClickCallback) }
                            }

                            this@ThreatReportFragment.loadingCallback(false)
                        }
                    }
                }
            }
        }
    }

    private fun showTitle() {
        if (report != null) {
            requireView().findViewById<ArimoBoldTextView>(R.id.titleText).text =
                report!!.title
        }
    }

    /** shows the location icon or the unsubscribe button */
    private fun updateButtons() {
        // Compared with true, so a null userLocation counts as false and the unsubscribe button is
        // shown.
        if (report != null && report!!.userLocation == true) {
            requireView().findViewById<ImageView>(R.id.locationIcon).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.unsubscribeButton).visibility =
                View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.locationIcon).visibility =
                View.GONE
            requireView().findViewById<Button>(R.id.unsubscribeButton).visibility =
                View.VISIBLE
        }
    }

    private fun setupButtons() {
        // The label always uses AlertType.Alert's display name, whatever the subscription is.
        val typeTitle = "View " + AlertType.Alert.displayName
        requireView().findViewById<Button>(R.id.viewAlertButton).text = typeTitle
        requireView().findViewById<Button>(R.id.viewAlertButton).paintFlags =
            Paint.UNDERLINE_TEXT_FLAG

        requireView().findViewById<Button>(R.id.viewAlertButton).setOnClickListener {
            openAlert(it)
        }

        requireView().findViewById<Button>(R.id.unsubscribeButton).setOnClickListener {
            onUnsubscribe(it)
        }
    }

    private fun openAlert(view: View) {
        if (report != null) {
            // Always passes AlertType.Alert. The report itself is only checked for null.
            viewCallback(AlertType.Alert)
        }
    }

    private fun onUnsubscribe(view: View) {
        if (report != null) {
            unsubscribeCallback(report!!)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val adapter = ThreatReportAdapter(requireContext(), reports, itemClickCallback)
        adapter.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.reportList).adapter = adapter

        val layoutManager = LinearLayoutManager(requireContext())
        // With both flags set, item 0 is drawn at the bottom and short lists sit against the
        // bottom edge.
        layoutManager.setReverseLayout(true)
        layoutManager.setStackFromEnd(true)
        requireView().findViewById<RecyclerView>(R.id.reportList).layoutManager = layoutManager

        // The adapter and layout manager are attached before the fetch starts, so the callback
        // finds a ready list. Everything here uses requireView(), which works because onCreateView
        // has already returned the view.
        this.fetchThreatReports()
        this.showTitle()
        this.setupButtons()
        updateButtons()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.incident_threat_report_view, container, false)
        return view
    }
}
