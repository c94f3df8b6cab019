/*
 * Shows one vehicle's details and its inspection templates. onCreate reads the vehicle, group
 * name, pending flag and template hash from the launching Intent and fills the header views. When
 * a hash is present, it asks SyncManager for that group and shows the templates cached in the
 * database. While resumed, a local broadcast receiver swaps in templates from "update_templates"
 * broadcasts and re-applies the emergency theme. setupRecyclerView runs before any setTemplates
 * call, so adapters land on a recycler that already has its layout manager.
 */
package com.calsatra.push.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.ArimoRegularTextView
import com.calsatra.push.DividerDecoration
import com.calsatra.push.InspectionTemplateAdapter
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.inspection.Template
import com.calsatra.push.inspection.Vehicle
import com.calsatra.push.sync.SyncManager
import org.json.JSONArray
import org.json.JSONException

class VehicleDetailsController : BaseActivity() {

    /**
     * Starts from the "is_pending" extra, or false when that extra is absent, and is set to true,
     * never back to false, when a request with code 40 returns RESULT_OK.
     */
    var pending = false

    private lateinit var vehicle: Vehicle

    private lateinit var broadcastManager: LocalBroadcastManager

    private lateinit var receiver: BroadcastReceiver

    companion object ActionFilters {

        /**
         * Both actions are routed through handleIntent.
         */
        private fun buildFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction("update_templates")
                addAction("apply_theme")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_details)
        val intent = intent

        EventRequest(AnalyticsEvent.ViewedVehicle).send()
        pending = intent.getBooleanExtra("is_pending", false)
        // The Intent must carry a Parcelable "vehicle" extra; its callSign, plateNumber, type and
        // hash feed the header and the sync call.
        vehicle = intent!!.getParcelableExtra("vehicle")

        // May be null; then no sync is started and no templates are loaded, leaving the list empty
        // until an update_templates broadcast arrives.
        val hash = intent.getStringExtra("hash")

        // extras must be non-null here; a missing "vehicle_group" key only yields null text.
        val vehicleGroup = intent!!.extras!!.getString("vehicle_group")

        setupToolbar()
        broadcastManager = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }

        setupRecyclerView()

        findViewById<ArimoRegularTextView>(R.id.vehicleGroupText).text = vehicleGroup
        findViewById<ArimoBoldTextView>(R.id.callSignText).text = vehicle.callSign
        findViewById<ArimoRegularTextView>(R.id.plateNumberText).text = vehicle.plateNumber
        findViewById<ArimoRegularTextView>(R.id.vehicleTypeText).text = vehicle.type

        if (hash != null) {
            SyncManager.fetchVehicleGroup(vehicle.hash, hash)
            setTemplates(Smart24.getDatabase().getTemplates(hash))
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.vehicleDetailsToolbar)
        toolbar.findViewById<ArimoBoldTextView>(R.id.toolbar_title).apply {
            typeface = TypefaceLoader.boldTypeface
            setText(R.string.vehicle_details)
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.templateRecycler).apply {
            setHasFixedSize(true)
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this@VehicleDetailsController)
            addItemDecoration(DividerDecoration(this@VehicleDetailsController))
        }
    }

    /**
     * The adapter is replaced only when the string is non-empty and parses to a non-empty array;
     * "" or "[]" leave the current adapter showing. Any JSONException raised while parsing, such
     * as a non-object element at index 2 of five, aborts the whole list, so the previous templates
     * stay.
     */
    private fun setTemplates(templateListJSON: String) {
        try {
            if (templateListJSON.isNotEmpty()) {
                val json = JSONArray(templateListJSON)
                if (json.length() != 0) {
                    val templateList = arrayListOf<Template>()
                    for (i in 0 until json.length()) {
                        templateList.add(Template(json.getJSONObject(i)))
                    }
                    val adapter = InspectionTemplateAdapter(this, templateList, vehicle)
                    findViewById<RecyclerView>(R.id.templateRecycler).adapter = adapter
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            "update_templates" -> {
                // Requires a "templates" string extra on this broadcast; its contents go through
                // the same empty and parse checks as the cached list.
                setTemplates(intent.getStringExtra("templates")!!)
            }
            "apply_theme" -> {
                applyEmergencyTheme()
            }
        }
    }

    override fun onResume() {
        // Registered before super.onResume and removed in onPause, so template and theme
        // broadcasts are handled only while this screen is resumed.
        broadcastManager.registerReceiver(receiver, buildFilter())
        applyEmergencyTheme()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        broadcastManager.unregisterReceiver(receiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 40 with RESULT_OK marks the vehicle pending; other results, with or
        // without a data Intent, change nothing.
        if (requestCode == 40 && resultCode == Activity.RESULT_OK) {
            pending = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow, enabled in setupToolbar, just closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
