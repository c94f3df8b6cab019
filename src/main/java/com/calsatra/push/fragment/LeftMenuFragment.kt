/*
 * Builds and runs the navigation drawer's side menu: onCreate reads the saved
 * "user_learned_drawer" preference and registers a local broadcast receiver, and onViewCreated
 * loads the logo and fills the RecyclerView with entries chosen from FeatureFlags. The host must
 * call setupDrawer to attach an ActionBarDrawerToggle, which records the first drawer opening and
 * sends an analytics event on each opening. Taps reach RecyclerTouchListener, which hands the row
 * back to setupMenu's handler; that handler reads the row's label, notifies the
 * ItemSelectedListener, closes the drawer and sends a label-specific event. The RecyclerView and
 * DrawerLayout are kept in companion fields shared by every instance, and onAttach must run before
 * onCreate because onCreate dereferences the stored context.
 */
package com.calsatra.push.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calsatra.push.BuildConfig
import com.calsatra.push.DividerDecoration
import com.calsatra.push.NavItem
import com.calsatra.push.NavItemAdapter
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.inspection.FeatureFlags
import com.calsatra.push.utils.AppUtils2

class LeftMenuFragment : Fragment() {
    /**
     * Holds whether the drawer has ever been opened; loaded from preferences in onCreate and
     * written back only on the first opening.
     */
    private var userLearnedDrawer = false

    /**
     * Set in onAttach and used with !! in onCreate, buildMenuItems and setupMenu.
     */
    private var context: Context? = null

    /**
     * Set in onActivityCreated; the drawer callbacks use it to save the preference and refresh the
     * options menu.
     */
    private var activity: Activity? = null

    private lateinit var logoView: ImageView

    /**
     * Receives the tapped row's position and the label text read from that row's nav_item_text
     * view.
     */
    interface ItemSelectedListener {
        fun onItemSelected(view: View?, position: Int, label: String?)
    }

    private var listener: ItemSelectedListener? = null

    /**
     * Without a listener, a tap still closes the drawer and sends its analytics event.
     */
    fun setListener(listener: ItemSelectedListener) {
        this.listener = listener
    }

    private var drawerToggle: ActionBarDrawerToggle? = null

    private lateinit var localBroadcastManager: LocalBroadcastManager
    private lateinit var receiver: BroadcastReceiver

    private val menuItems: MutableList<NavItem> = mutableListOf()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity = getActivity()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The preference defaults to false, so the first opening on a new install writes it.
        userLearnedDrawer = Smart24.getPrefBoolean(context!!, "user_learned_drawer", false)

        localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleBroadcastIntent(intent)
            }
        }
        // Registered in onCreate and unregistered in onDestroy; broadcasts that arrive while no
        // view exists are ignored, since onViewCreated refreshes the logo and menu anyway.
        localBroadcastManager.registerReceiver(receiver, buildIntentFilter())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        localBroadcastManager.unregisterReceiver(receiver)
        // A newer screen may have set these already; only this fragment's own views are let go.
        if (menuRecyclerView?.context === context) menuRecyclerView = null
        if (Companion.drawerLayout?.context === context) Companion.drawerLayout = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // logoView is lateinit, so updateLogo must not run before this assignment;
        // handleBroadcastIntent's view check keeps broadcasts from reaching it earlier.
        logoView = view.findViewById<View>(R.id.ivDrawerLogo) as ImageView
        updateLogo()

        menuRecyclerView = view.findViewById<View>(R.id.nav_drawer_recyclerview) as RecyclerView?
        setupMenu()
    }

    fun setupDrawer(drawerLayout: DrawerLayout, toolbar: Toolbar) {
        // Stored in the companion so that setupMenu's tap handler can close this drawer.
        Companion.drawerLayout = drawerLayout
        val hostActivity = getActivity()

        val toggle: ActionBarDrawerToggle = object : ActionBarDrawerToggle(
            hostActivity,
            drawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                // Sent on every opening, before the toggle's own handling.
                EventRequest(AnalyticsEvent.ViewedSideMenu).send()

                super.onDrawerOpened(drawerView)

                // The preference is written only once, on the first opening after it was false.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true
                    Smart24.setPrefBoolean(
                        activity!!,
                        "user_learned_drawer", userLearnedDrawer
                    )
                }

                // Asks the activity to rebuild its options menu now that the drawer state has
                // changed.
                activity?.invalidateOptionsMenu()
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                activity?.invalidateOptionsMenu()
            }
        }
        drawerToggle = toggle

        Companion.drawerLayout?.addDrawerListener(toggle)
        // Posted so that syncState runs after the current message, bringing the toolbar indicator
        // in line with the drawer's state.
        Companion.drawerLayout?.post { drawerToggle?.syncState() }
    }

    companion object {
        /**
         * Shared by every instance; the tap handler reads this field rather than a per-fragment
         * view.
         */
        private var menuRecyclerView: RecyclerView? = null

        /**
         * Readable from outside, but assigned only within this class.
         */
        var drawerLayout: DrawerLayout? = null
            private set
    }

    /**
     * Implemented inline in setupMenu and called by RecyclerTouchListener.
     */
    internal interface ItemClickListener {
        // Called when the view is tapped for a short time
        fun onItemClick(view: View, position: Int)

        // Called when the view is tapped for a prolonged time
        fun onItemLongClick(view: View, position: Int)
    }

    private fun addMenuItem(label: String, iconResource: Int) {
        val navItem = NavItem()
        navItem.label = label
        navItem.iconRes = iconResource
        menuItems.add(navItem)
    }

    private fun buildMenuItems(): List<NavItem> {
        // menuItems is reused on each rebuild, so clearing it prevents entries from doubling after
        // an update_ui broadcast.
        menuItems.clear()
        val flags = FeatureFlags

        // Settings — if any tracking, location polling or shake-to-emergency feature is enabled
        if (flags.isNormalTrackingEnabled() || flags.isEmergencyTrackingEnabled()
            || flags.isPollLocationEnabled() || flags.isShakeForEmergencyEnabled()
        ) {
            addMenuItem(
                context!!.getString(R.string.settings),
                R.drawable.ic_settings
            )
        }

        // GSI adds two entries: Alerts and Threat Reports.
        if (flags.isGsiEnabled()) {
            addMenuItem(
                context!!.getString(R.string.alerts),
                R.drawable.ic_alert
            )

            addMenuItem(
                context!!.getString(R.string.threat_reports),
                R.drawable.ic_threat_report
            )
        }

        // Communication — if messaging or SMS fallback is enabled
        if (flags.isMessagingEnabled() || flags.isSmsFallbackEnabled()) {
            addMenuItem(
                context!!.getString(R.string.communication),
                R.drawable.ic_comms
            )
        }

        // Trip details — if collision detection is enabled
        if (flags.isCollisionDetectionEnabled()) {
            addMenuItem(
                context!!.getString(R.string.trip_details),
                R.drawable.ic_trip
            )
        }

        // Vehicle entry, shown only when data collection is enabled.
        if (flags.isDataCollectionEnabled()) {
            addMenuItem(
                context!!.getString(R.string.vehicle),
                R.drawable.ic_vehicle
            )
        }

        // Always present
        addMenuItem(context!!.getString(R.string.support), R.drawable.ic_help)
        addMenuItem(context!!.getString(R.string.info), R.drawable.ic_info)
        addMenuItem(
            context!!.getString(R.string.activity_log),
            R.drawable.ic_activity
        )

        // Example: with every flag off in a release build, the menu has 3 entries (Support, Info,
        // Activity Log); with GSI and collision detection on, it has 6, in the order Alerts,
        // Threat Reports, Trip Details, Support, Info, Activity Log; a debug build adds Developer
        // mode last.
        if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = true)) {
            addMenuItem(
                getString(R.string.developer_mode),
                R.drawable.ic_developer
            )
        }

        // Returns the menuItems field itself rather than a copy, so the adapter holds the same
        // list that the next rebuild clears and refills.
        return menuItems
    }

    private fun updateLogo() {
        // When no logo is returned, the image view keeps whatever it already shows.
        val logoBitmap: Bitmap? = AppUtils2.loadLogo()

        if (logoBitmap != null) {
            logoView.setImageBitmap(logoBitmap)
        }
    }

    private fun setupMenu() {
        // This local shadows the context field and holds the host activity; the touch listener
        // below still uses the field through this.context.
        val context: Context? = getActivity()
        val items = buildMenuItems()
        val adapter = NavItemAdapter(context, items)
        menuRecyclerView?.setAdapter(adapter)
        menuRecyclerView?.setLayoutManager(LinearLayoutManager(context))
        // Both the divider and the touch listener are added only when the list has no decoration
        // yet; a later rebuild swaps in a new adapter and layout manager without attaching a
        // second listener that would double every tap.
        if (menuRecyclerView?.itemDecorationCount == 0) {
        menuRecyclerView?.addItemDecoration(DividerDecoration(context))


        menuRecyclerView?.addOnItemTouchListener(
            RecyclerTouchListener(
                this.context!!,
                menuRecyclerView!!,
                object : ItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // The label is read from the bound row view; if no view holder is found at
                        // that position, or it has no TextView, the tap is dropped before the
                        // listener is notified.
                        val itemView = menuRecyclerView?.findViewHolderForAdapterPosition(position)?.itemView
                        val textView = itemView?.findViewById<View>(R.id.nav_item_text) as? TextView ?: return
                        val clickedItemText = textView.text.toString()
                        listener?.onItemSelected(view, position, clickedItemText)
                        // Uses the shared companion DrawerLayout; nothing happens if setupDrawer
                        // was never called.
                        drawerLayout?.closeDrawer(GravityCompat.START)

                        // Reports which menu entry was opened, matched by its displayed label
                        when (clickedItemText) {
                            "Threat Reports" -> EventRequest(AnalyticsEvent.ViewedThreatReports).send()
                            "Trip Details" -> EventRequest(AnalyticsEvent.ViewedTripDetails).send()
                            "Communication" -> EventRequest(AnalyticsEvent.ViewedCommunication).send()
                            "Support" -> EventRequest(AnalyticsEvent.ViewedSupport).send()
                            "Info" -> EventRequest(AnalyticsEvent.ViewedInfo).send()
                            "Settings" -> EventRequest(AnalyticsEvent.ViewedSettings).send()
                            "Activity Log" -> EventRequest(AnalyticsEvent.ViewedActivityLog).send()
                            "Alerts" -> EventRequest(AnalyticsEvent.ViewedAlerts).send()
                            "Vehicles" -> EventRequest(AnalyticsEvent.ViewedVehicles).send()
                        }
                    }

                    // Long presses are routed here by GestureListener.onLongPress.
                    override fun onItemLongClick(view: View, position: Int) {
                        // Long presses are not handled
                    }
                })
        )
        }
    }

    // A private class to handle the touch listener aka click detection on the recycler view
    private class RecyclerTouchListener(
        context: Context,
        recyclerView: RecyclerView,
        // Interface to use for triggering click events
        private val listener: ItemClickListener?
    ) : RecyclerView.OnItemTouchListener {
        // The gesture detector for the recycler view
        private val gestureDetector: GestureDetector

        // Determines if the click should be handled as a tap or something else
        private class GestureListener(
            private val recyclerView: RecyclerView,
            private val touchListener: RecyclerTouchListener
        ) :
            GestureDetector.SimpleOnGestureListener() {
            // Handle long touches
            override fun onLongPress(e: MotionEvent) {
                // Finds the row under the press point; presses over empty space produce no
                // callback.
                val clickedView = recyclerView.findChildViewUnder(e.x, e.y)

                if (clickedView != null) {
                    touchListener.listener?.onItemLongClick(
                        clickedView,
                        recyclerView.getChildAdapterPosition(clickedView)
                    )
                }
            }

            /**
             * Returning true makes gestureDetector.onTouchEvent report the tap's up event as
             * consumed, which is the signal onInterceptTouchEvent uses to fire onItemClick.
             */
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // Let the onInterceptTouchEvent handle this type of click
                return true
            }
        }

        init {
            // Passes this instance so that GestureListener can reach the same ItemClickListener
            // for long presses.
            gestureDetector = GestureDetector(context, GestureListener(recyclerView, this))
        }

        // Intercepts touches only to detect taps on the items
        override fun onInterceptTouchEvent(recyclerView: RecyclerView, e: MotionEvent): Boolean {
            val child = recyclerView.findChildViewUnder(e.x, e.y)

            // Because of short-circuiting, the gesture detector sees only events that land on a
            // row while a listener is set; a click fires on the up event of a single tap.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child))
            }

            // Returning false lets the child views still receive the touch events
            return false
        }

        // Only required if you also return true for onInterceptTouchEvent
        override fun onTouchEvent(recyclerView: RecyclerView, e: MotionEvent) {
        }

        /**
         * Disallow requests from child views are ignored.
         */
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }

    /**
     * Listens for two actions: a logo update and a general UI refresh.
     */
    private fun buildIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("kNotificationDidUpdateLogo")
        intentFilter.addAction("update_ui")

        return intentFilter
    }

    private fun handleBroadcastIntent(intent: Intent) {
        val action = intent.action
        // view is the fragment's root view, which is null before onCreateView and after the view
        // is destroyed.
        if (view == null) return

        if (action == "kNotificationDidUpdateLogo") {
            updateLogo()
        } else if (action == "update_ui") {
            // Rebuilds the menu from the current feature flags, so entries appear or disappear as
            // the flags change.
            setupMenu()
        }
    }
}
