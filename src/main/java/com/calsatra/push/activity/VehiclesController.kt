/*
 * Lists vehicle groups with a search box and a history action. onCreate shows the vehicle list
 * cached in the database, then asks SyncManager to fetch a fresh one. While resumed,
 * "update_vehicle_list" broadcasts feed new JSON through the same loadVehicles path, which
 * rebuilds the groups and the filtering adapter. onResume also copies whether pending inspections
 * exist into historyEnabled and invalidates the menu, so onCreateOptionsMenu redraws the history
 * icon with or without its badge.
 */
package com.calsatra.push.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.VehicleGroupAdapter
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.inspection.Vehicle
import com.calsatra.push.inspection.VehicleGroup
import com.calsatra.push.sync.SyncManager
import org.json.JSONArray
import org.json.JSONException

class VehiclesController : BaseActivity() {

    /**
     * Readable from outside but written only in onResume, from the database's pending-inspection
     * flag.
     */
    var historyEnabled = false
        private set

    private lateinit var broadcastManager: LocalBroadcastManager

    private lateinit var receiver: BroadcastReceiver

    /**
     * Renders the badge layout into a fixed bitmap so a view can serve as a menu icon. Measuring
     * with UNSPECIFIED specs lets the layout take its own content size, and layout then places it
     * at that size. The bitmap must match that size, and Bitmap.createBitmap rejects a zero width
     * or height. The badge view is looked up as nullable, so a layout without badgeIcon still
     * renders its background.
     */
    private fun createBadgeDrawable(resId: Int, visible: Boolean): Drawable {
        val root = LayoutInflater.from(this).inflate(R.layout.layout_menu_badge, null) as View
        root.setBackgroundResource(resId)
        val badge = root.findViewById(R.id.badgeIcon) as ImageView?
        if (visible)
            badge?.visibility = View.VISIBLE
        else
            badge?.visibility = View.GONE
        root.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)

        val bitmap = Bitmap.createBitmap(root.measuredWidth, root.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val drawable = root.background
        if (drawable != null)
            drawable.draw(canvas)
        root.draw(canvas)
        return BitmapDrawable(resources, bitmap)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle)
        setupToolbar()
        broadcastManager = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }

        setupRecyclerView()

        loadVehicles(Smart24.getDatabase().getVehicles())
        SyncManager.fetchVehicleList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vehicle, menu)
        val menuItem = menu.findItem(R.id.action_history)
        // historyEnabled decides whether the badge shows; this runs again after each
        // invalidateOptionsMenu call from onResume.
        menuItem.icon = createBadgeDrawable(R.drawable.ic_history, historyEnabled)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The analytics event is sent first and then the history screen is opened; the branch
            // falls through to return true.
            R.id.action_history -> EventRequest(AnalyticsEvent.ViewedHistory).send()
                    .also { openHistory() }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun openHistory() {
        startActivity(Intent(this, HistoryController::class.java))
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.vehiclesToolbar)
        toolbar.findViewById<ArimoBoldTextView>(R.id.toolbar_title).apply {
            setText(R.string.vehicle)
            typeface = TypefaceLoader.boldTypeface
        }

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.vehicleRecycler).apply {
            setHasFixedSize(true)
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this@VehiclesController)
        }
    }

    private fun loadVehicles(json: String) {
        // An empty string shows the empty-state text and hides the recycler, leaving any earlier
        // adapter attached.
        if (json.isEmpty()) {
            findViewById<TextView>(R.id.noVehiclesText).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.vehicleRecycler).visibility = View.GONE
        } else
            try {

                // Visibility is switched before parsing, so a parse failure or an empty array
                // leaves the recycler shown with whatever adapter it already had.
                findViewById<RecyclerView>(R.id.vehicleRecycler).visibility = View.VISIBLE
                findViewById<TextView>(R.id.noVehiclesText).visibility = View.GONE

                val jsonArray = JSONArray(json)
                if (jsonArray.length() != 0) {
                    val vehiclesGroups = arrayListOf<VehicleGroup>()
                    if (jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            val vehicles = arrayListOf<Vehicle>()
                            val groupObject = jsonArray.getJSONObject(i)
                            // Each group object must have "vehicles", "hash" and "group"; a
                            // missing key throws to the outer catch and abandons the whole load.
                            val vehiclesArray = groupObject.getJSONArray("vehicles")
                            if (vehiclesArray.length() > 0)
                                for (j in 0 until vehiclesArray.length()) {
                                    // A bad vehicle entry is only skipped: a group whose second of
                                    // three entries is not an object ends up with two vehicles.
                                    try {
                                        vehicles.add(Vehicle(vehiclesArray.getJSONObject(j)))
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }

                            val group = VehicleGroup(
                                    groupObject.getString("hash"),
                                    groupObject.getString("group"),
                                    vehicles)
                            vehiclesGroups.add(group)
                        }
                    }
                    // A new adapter is built on each load, and the search listener below is
                    // rebound to it so queries filter the current groups.
                    val adapter = VehicleGroupAdapter(this, vehiclesGroups)
                    findViewById<RecyclerView>(R.id.vehicleRecycler).adapter = adapter
                    findViewById<SearchView>(R.id.vehicleSearch).apply {
                        queryHint = "Search"
                        // Expanding, un-iconifying and then clearing focus leaves the search field
                        // open without holding focus.
                        onActionViewExpanded()
                        isIconified = false
                        clearFocus()
                        setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                            override fun onQueryTextSubmit(s: String): Boolean {
                                return false
                            }

                            override fun onQueryTextChange(s: String): Boolean {
                                // Each change passes the full query text to the adapter's filter;
                                // returning false leaves default handling to SearchView.
                                adapter.filter.filter(s)
                                return false
                            }
                        })
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
    }

    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            "update_vehicle_list" -> intent.getStringExtra("vehicle_list")?.let {
                loadVehicles(it)
            }
            "apply_theme" -> applyEmergencyTheme()
        }
    }

    override fun onResume() {
        broadcastManager?.registerReceiver(receiver, buildFilter())
        // Refreshed on each resume, then invalidateOptionsMenu rebuilds the menu so the badge
        // matches it.
        historyEnabled = Smart24.getDatabase().hasPendingInspections
        invalidateOptionsMenu()
        applyEmergencyTheme()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        broadcastManager?.unregisterReceiver(receiver)
    }

    /**
     * Unlike the other screens, this filter is built by a member function; both actions go to
     * handleIntent.
     */
    private fun buildFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("update_vehicle_list")
            addAction("apply_theme")
        }
    }
}
