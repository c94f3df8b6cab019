/*
 * Shows the stored trip records in a list. onCreate sets up the toolbar and a local broadcast
 * receiver, then loadTrips reads every trip string from the database, toggles the empty-state text
 * and binds a TripListAdapter to the recycler. The receiver is registered in onResume and removed
 * in onPause, so theme broadcasts reach only a resumed screen, where they re-run
 * applyEmergencyTheme.
 */
package com.calsatra.push.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TripListAdapter
import com.calsatra.push.TypefaceLoader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TripListController : BaseActivity() {

    /**
     * Set to this in onCreate before loadTrips runs, which uses it as the Context for the layout
     * manager and the adapter; reading it earlier throws because it is lateinit.
     */
    private lateinit var activity2: TripListController

    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Created once in onCreate; the same object is registered in onResume and unregistered in
     * onPause, and unregisterReceiver only removes the exact instance that was registered.
     */
    private lateinit var receiver: BroadcastReceiver

    /**
     * These belong to one instance of this activity and go with it. loadTrips replaces both
     * each time an instance is created.
     */
    private lateinit var tripList: ArrayList<String>

    private lateinit var adapter: TripListAdapter

    companion object ActionFilters {

        /**
         * Only "apply_theme" is listened for; a fresh filter is built on each onResume.
         */
        private fun buildFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction("apply_theme")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_details)
        setupToolbar()

        broadcastManager = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }
        // Must be assigned before the loadTrips call below, which reads it.
        activity2 = this

        findViewById<TextView>(R.id.noTripsText).typeface = TypefaceLoader.regularTypeface

        loadTrips()
    }

    private fun loadTrips() {
        tripList = Smart24.getDatabase().getAllTripDetails()
        // An empty result only shows the empty-state text; the recycler gets no layout manager or
        // adapter, and tripList stays empty.
        if (tripList.isEmpty()) {
            findViewById<TextView>(R.id.noTripsText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.noTripsText).visibility = View.GONE
            val trips = JSONArray()
            for (i in 0..tripList.size - 1) {
                try {
                    trips.put(JSONObject(tripList[i]))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            with(LinearLayoutManager(activity2)) {
                // Reverse layout draws item 0 at the bottom, so the last string in tripList ends
                // up at the top.
                setReverseLayout(true)
                setStackFromEnd(true)
                findViewById<RecyclerView>(R.id.tripRecycler).apply {
                    layoutManager = this@with
                }
            }

            adapter = TripListAdapter(activity2, tripList)
            adapter.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.tripRecycler).apply {
                adapter = this@TripListController.adapter
                // The scroll target is itemCount, for example position 5 with five trips;
                // updateCount then asks for the same position as an immediate jump.
                smoothScrollToPosition(this@TripListController.adapter.itemCount)
                updateCount()
            }
        }
    }

    override fun onResume() {
        // Registering before super.onResume and unregistering in onPause keeps one registration
        // for each resumed period.
        broadcastManager.registerReceiver(receiver, buildFilter())
        applyEmergencyTheme()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        broadcastManager.unregisterReceiver(receiver)
    }

    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            "apply_theme" -> applyEmergencyTheme()
        }
    }

    private fun updateCount() {
        findViewById<RecyclerView>(R.id.tripRecycler).scrollToPosition(tripList.size)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.tripToolbar)
        val titleView = toolbar.findViewById<ArimoBoldTextView>(R.id.toolbar_title)
        titleView.typeface = TypefaceLoader.boldTypeface
        titleView.setText(R.string.trip_details)
        setSupportActionBar(toolbar)
        // Non-null here because setSupportActionBar has just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
