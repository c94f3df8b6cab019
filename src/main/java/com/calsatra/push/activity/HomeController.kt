/*
 * Runs the main screen: it hosts the home fragment under a toolbar and navigation drawer, lists
 * the stored geofences that the last known location falls inside in a sliding panel, and walks the
 * user through a permission dialog with one page per permission. The dialog's pages come from a
 * list of layout ids kept in the companion object; refreshPermissionPages fills it from the
 * accessed and skipped flags in AppUtils.helper, and PermissionsPagerAdapter reads the same list.
 * A page's enable button dismisses the dialog and either requests a runtime permission (request
 * code 0 location, 1 call, 2 activity recognition) or, for vehicle analysis, shows a consent
 * dialog; its skip button records the skip and moves on. Each answer path clears the list,
 * rebuilds it, installs a fresh adapter and reopens the dialog while pages remain. A local
 * broadcast receiver, registered only between onResume and onPause, recomputes the geofence panel
 * on each update.
 */
package com.calsatra.push.activity

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.mapbox.mapboxsdk.Mapbox
import com.calsatra.push.AppPrefs
import com.calsatra.push.DriveManager
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.activity.incident.IncidentController
import com.calsatra.push.activity.searchlight.SearchlightAdapter
import com.calsatra.push.fragment.HomeFragment
import com.calsatra.push.fragment.LeftMenuFragment
import com.calsatra.push.fragment.SmsDialogListener
import com.calsatra.push.global.LocationHandler
import com.calsatra.push.global.SubscriptionLevel
import com.calsatra.push.inspection.AlertType
import com.calsatra.push.inspection.FeatureFlags
import com.calsatra.push.inspection.PollGeofence
import com.calsatra.push.utils.AppSettings
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import com.calsatra.push.utils.NotificationHelper
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.gallevo.sdk.detection.GallevoImpl
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import java.text.MessageFormat
import java.util.Locale

class HomeController : BaseActivity(),
    LeftMenuFragment.ItemSelectedListener, SmsDialogListener {
    private val tag = HomeController::class.java.name
    private lateinit var fragmentManager: FragmentManager
    private var homeFragment: HomeFragment? = null
    private var toolbar: Toolbar? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var geofenceAdapter: SearchlightAdapter
    private lateinit var insideGeofences: ArrayList<PollGeofence>
    private lateinit var slidingPanel: SlidingUpPanelLayout
    private var localBroadcastManager: LocalBroadcastManager? = null
    private var geofenceReceiver: BroadcastReceiver? = null
    private var arrowImage: ImageView? = null
    private var slideTitle: TextView? = null
    private var toolbarContainer: LinearLayout? = null
    private var enableLocBtn : Button? = null
    private var disableLocBtn : Button? = null
    private var enableVehBtn : Button? = null
    private var disableVehBtn : Button? = null
    private var enableCallBtn : Button? = null
    private var disableCallBtn : Button? = null
    private var enableActivityBtn: Button? = null
    private var disableActivityBtn: Button? = null
    /**
     * Permissions requested by the location page; onEnableLocationClick replaces this with a
     * three-entry array on Android Q and later, and the wider array stays for the rest of this
     * instance.
     */
    private var permissions: Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    override fun onResume() {
        super.onResume()
        // Both receiver and manager are created in onCreate, which runs before the first onResume,
        // so the non-null assertions hold; the receiver only listens while the activity is in the
        // foreground.
        localBroadcastManager!!.registerReceiver(geofenceReceiver!!, getGeofenceFilter())
        updateGeofences()

        NotificationHelper.showHighAccuracyDialog(this)

        // An empty page list means no onboarding page is pending, so the activity recognition
        // check can run without competing with the permissions dialog.
        if (layouts.isEmpty()) {
            checkActivityRecognitionPermission()
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here keeps each registration in onResume paired with exactly one removal.
        localBroadcastManager!!.unregisterReceiver(geofenceReceiver!!)
        // The dialog lives in the companion object, so it is dismissed here rather than left
        // attached to a paused activity.
        permissionsDialog?.dismiss()
    }

    /**
     * State in here outlives any single HomeController instance: the page list, the dialog and its
     * pager are shared by the click handlers below and by whichever instance set them up in
     * onCreate.
     */
    companion object Statics {
        lateinit var client: String
        private var appVersion: String? = null
        lateinit var mTitle: TextView
        private var permissionsDialog : Dialog? = null
        private var permissionsPager : ViewPager? = null
        private var contextHolder: Context = HomeController()
        /**
         * Layout ids of the permission pages still to show, in display order;
         * PermissionsPagerAdapter reads it by position, so any change must be followed by a notify
         * or a new adapter.
         */
        private val layouts : ArrayList<Int> = ArrayList<Int>()

        /**
         * Enabling the location page only asks for permissions; the accessed flag and the page
         * rebuild happen in onRequestPermissionsResult under request code 0.
         */
        private fun onEnableLocationClick(base: HomeController, view: View) {
            if (AppUtils.helper.isAndroidQOrLater()) {
                base.permissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            }
            permissionsDialog!!.dismiss()
            ActivityCompat.requestPermissions(base, base.permissions, 0)
        }

        private fun onDisableLocationClick(base: HomeController, view: View) {
            // Skipping turns tracking off in addition to marking the page skipped.
            AppSettings.trackingEnabled = false
            AppUtils.helper.setLocationSkipped(true)
            //moving to next slide
            if (layouts.size == 1) {
                //last slide,dismiss
                permissionsDialog!!.dismiss()
            } else {
                val currentItem = permissionsPager!!.currentItem
                permissionsPager!!.currentItem = currentItem + 1
            }
            // Rebuilding after the skipped flag is set leaves this page out. For example
            // [location, vehicle, call] becomes [vehicle, call] when the other two flags are still
            // unset.
            layouts.clear()
            refreshPermissionPages()
            base.setupPermissionsPager()
        }

        /**
         * The result arrives in onRequestPermissionsResult under request code 2, which records the
         * answer and reopens the dialog if pages remain.
         */
        private fun onEnableActivityClick(base: HomeController, view: View) {
            permissionsDialog!!.dismiss()
            ActivityCompat.requestPermissions(
                base, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 2
            )
        }

        private fun onDisableActivityClick(base: HomeController, view: View) {
            with(AppUtils.helper) {
                // Marked skipped and not permitted, so refreshPermissionPages drops the page and
                // checkActivityRecognitionPermission sees the permission as not granted.
                setActivitySkipped(true)
                setActivityPermitted(false)
            }
            //moving to next slide
            if (layouts.size == 1) {
                //last slide,dismiss
                permissionsDialog!!.dismiss()
            } else {
                val currentItem = permissionsPager!!.currentItem
                permissionsPager!!.currentItem = currentItem + 1
            }
            layouts.clear()
            refreshPermissionPages()
            base.setupPermissionsPager()
        }

        /**
         * Accessed is set before the consent dialog, so the vehicle page is left out of any
         * rebuild whichever consent button is pressed.
         */
        private fun onEnableVehicleClick(base: HomeController, view: View) {
            AppUtils.helper.setAlertGallevoAccessed(true)
            permissionsDialog!!.dismiss()
            base.showGallevoConsentDialog()
        }

        private fun onDisableVehicleClick(base: HomeController, view: View) {
            AppUtils.helper.setAlertGallevoSkipped(true)
            //moving to next slide
            if (layouts.size == 1) {
                //last slide,dismiss
                permissionsDialog!!.dismiss()
            } else {
                val currentItem = permissionsPager!!.currentItem
                permissionsPager!!.currentItem = currentItem + 1
            }
            layouts.clear()
            refreshPermissionPages()
            base.setupPermissionsPager()
        }

        private fun onEnableCallClick(base: HomeController, view: View) {
            permissionsDialog!!.dismiss()
            // Request code 1 is handled in onRequestPermissionsResult, where a permanent denial
            // marks the call page as blocked.
            ActivityCompat.requestPermissions(
                    base, arrayOf(Manifest.permission.CALL_PHONE), 1)
        }

        private fun onDisableCallClick(base: HomeController, view: View) {
            AppUtils.helper.setCallPhoneSkipped(true)
            //moving to next slide
            if (layouts.size == 1) {
                //last slide,dismiss
                permissionsDialog!!.dismiss()
            } else {
                val currentItem = permissionsPager!!.currentItem
                permissionsPager!!.currentItem = currentItem + 1
            }
            layouts.clear()
            refreshPermissionPages()
            base.setupPermissionsPager()
        }

        /**
         * Positive button of the consent dialog. Below Android Q, with collision detection flagged
         * on, drive detection starts here; on Q and later it waits for the activity recognition
         * grant.
         */
        private fun onGallevoEnabled(base: HomeController, di: DialogInterface, i: Int) {
            with(AppUtils.helper) {
                setGallevoPermitted(true)
                setGallevoOn(true)
                if (FeatureFlags.isCollisionDetectionEnabled()
                    && !isAndroidQOrLater()) {
                    DriveManager.startDriveDetection()
                }
            }
            // Gallevo is now on, so on Android Q and later the rebuild adds the activity
            // recognition page if it was not answered. Example: [vehicle, call] becomes [activity,
            // call].
            layouts.clear()
            refreshPermissionPages()
            base.setupPermissionsPager()
            // The dialog was dismissed when the vehicle page was answered and is shown again only
            // while at least one page remains.
            if (permissionsPager!!.adapter!!.count > 0) {
                permissionsDialog!!.show()
            }
        }

        /**
         * Negative button of the consent dialog: Gallevo stays off, so the rebuilt list has no
         * activity recognition page.
         */
        private fun onGallevoDisabled(base: HomeController, di: DialogInterface, i: Int) {
            with(AppUtils.helper) {
                setGallevoPermitted(false)
                setGallevoOn(false)
            }
            layouts.clear()
            refreshPermissionPages()
            base.setupPermissionsPager()
            if (permissionsPager!!.adapter!!.count > 0) {
                permissionsDialog!!.show()
            }
        }

        fun getLayouts() : ArrayList<Int> {
            return layouts
        }

        fun getPermissionsDialog() : Dialog? {
            return permissionsDialog
        }

        /**
         * Adds each page whose flags show it neither accessed nor skipped, in the fixed order
         * location, vehicle, activity recognition, call. The contains checks stop duplicates when
         * it runs without a prior clear, as in onCreate. The activity page also needs Android Q or
         * later and Gallevo on.
         */
        fun refreshPermissionPages() {
            if (!AppUtils.helper.isAlertLocationSkipped() && !AppUtils.helper.isAlertLocationAccessed()) {
                if (!getLayouts().contains(R.layout.location_services_permission)) {
                    getLayouts().add(R.layout.location_services_permission)
                }
            }
            if (!AppUtils.helper.isAlertGallevoSkipped() && !AppUtils.helper.isAlertGallevoAccessed()) {
                if (!getLayouts().contains(R.layout.vehicle_services_permission)) {
                    getLayouts().add(R.layout.vehicle_services_permission)
                }
            }
            if (!AppUtils.helper.isAlertActivityAccessed() && !AppUtils.helper.isAlertActivitySkipped() &&
                AppUtils.helper.isAndroidQOrLater() && AppUtils.helper.isGallevoOn()) {
                if (!getLayouts().contains(R.layout.activity_recognition_permission)) {
                    getLayouts().add(R.layout.activity_recognition_permission)
                }
            }
            if (!AppUtils.helper.isAlertCallPhoneSkipped() && !AppUtils.helper.isAlertCallPhoneAccessed()) {
                if (!getLayouts().contains(R.layout.call_phone_permission)) {
                    getLayouts().add(R.layout.call_phone_permission)
                }
            }

            // The pager is null until onCreate builds the dialog; when present, notifying keeps
            // the ViewPager in step with the changed list size.
            if (getPermissionsPager() != null) {
                getPermissionsPager()!!.adapter!!.notifyDataSetChanged()
            }
        }

        fun getPermissionsPager(): ViewPager? {
            return permissionsPager
        }

        private fun getGeofenceFilter() : IntentFilter {
            val filter = IntentFilter()
            // Matches the action that triggers updateGeofences through geofenceReceiver.
            filter.addAction("geofence_update")
            return filter
        }
    }

    private fun setupPermissionsPager() {
        // A fresh adapter makes the ViewPager re-read the count and pages from the rebuilt list,
        // which the answer handlers call after clearing and refilling it.
        permissionsPager?.adapter = PermissionsPagerAdapter()
    }

    /**
     * The activity recognition permission is checked again on each call. If the user answered the
     * page before but the permission is no longer held, the flag is cleared and the dialog is
     * shown. If it is held, the flags are synced and detection is started when GallevoImpl.isSetup returns
     * false.
     */
    private fun checkActivityRecognitionPermission() {
        // Only pages that were answered before are checked for a lost grant; a user who never saw
        // the page gets no dialog from this branch.
        if (AppUtils.helper.isAlertActivityAccessed() &&
            !NotificationHelper.hasActivityRecognitionPermission(this)) {
            AppUtils.helper.setActivityPermitted(false)
            NotificationHelper.showActivityRecognitionDialog(this)
        } else {
            if (NotificationHelper.hasActivityRecognitionPermission(this)) {
                AppUtils.helper.setActivityPermitted(true)
                if (AppUtils.helper.isGallevoOn()) {
                    AppUtils.helper.setGallevoPermitted(true)
                    // Detection is started only when the Gallevo SDK reports it is not already set
                    // up, so repeated resumes do not start it twice.
                    if (!GallevoImpl.isSetup(Smart24.getAppContext())) {
                        DriveManager.startDriveDetection()
                    }
                }
            }
        }
    }

    private fun checkLocationServices() {
        // With location on and permitted the background location dialog is shown; otherwise a
        // prompt appears only after the location page was answered or skipped, so first-run users
        // see the onboarding page instead.
        if (NotificationHelper.isLocationEnabledAndPermitted(this)) {
            NotificationHelper.showBackgroundLocationDialog(this)
        } else {
            if (AppUtils.helper.isAlertLocationAccessed() ||
                AppUtils.helper.isAlertLocationSkipped()) {
                NotificationHelper.showLocationServicesDialog(this)
            }
        }
    }

    private fun showHomeFragment() {
        val bundle = Bundle()
        // appVersion is filled in initScreen before this runs and reaches HomeFragment under the
        // "version" argument.
        bundle.putString("version", appVersion)
        homeFragment = HomeFragment()
        homeFragment!!.arguments = bundle
        replaceFragment(homeFragment)
    }

    override fun onItemSelected(v: View?, position: Int, title: String?) {
        // Navigation is chosen by the item's title text, not its position.
        openMenuSection(title!!)
    }

    private fun openMenuSection(section: String) {
        // Titles are matched against localized strings. Example: a title equal to the alerts
        // string opens IncidentController with AlertType.Alert under "IncidentDataType"; threat
        // reports use the same screen with AlertType.ThreatReport.
        val intent = when (section) {
            getString(R.string.settings) -> Intent(this, SettingsController::class.java)
            getString(R.string.alerts) -> {
                val i = Intent(this, IncidentController::class.java)
                i.putExtra("IncidentDataType", AlertType.Alert)
                i
            }
            getString(R.string.threat_reports) -> {
                val i = Intent(this, IncidentController::class.java)
                i.putExtra("IncidentDataType", AlertType.ThreatReport)
                i
            }
            getString(R.string.communication) -> {
                Intent(this, CommunicationController::class.java)
            }
            getString(R.string.trip_details) -> Intent(this, TripListController::class.java)
            getString(R.string.support) -> Intent(this, SupportController::class.java)
            getString(R.string.info) -> Intent(this, InfoController::class.java)
            getString(R.string.vehicle) -> Intent(this, VehiclesController::class.java)
            getString(R.string.activity_log) -> Intent(this, ActivityLogActivity::class.java)
            getString(R.string.developer_mode) -> Intent(this, PlaceholderActivity::class.java)
            else -> return
        }
        startActivity(intent)
    }

    private fun replaceFragment(fragment: HomeFragment?) {
        if (fragment != null) {
            fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // Replacing, not adding, keeps at most one fragment in container_body, and no back
            // stack entry is recorded.
            transaction.replace(R.id.container_body, fragment)
            transaction.commit()
        }
    }

    private fun showGallevoConsentDialog() {
        val alertDialog = AlertDialog.Builder(this)

        alertDialog.apply {
            // Not cancelable, so the user must press one of the two buttons and one of
            // onGallevoEnabled or onGallevoDisabled always runs.
            setCancelable(false)
            setTitle("Allow in app vehicle analysis by Gallevo?")
            setMessage("Your location and trip details will be shared with Gallevo so the app can detect collisions and provide you with details of your trips.")
            setPositiveButton("Enable") { di: DialogInterface, i: Int -> onGallevoEnabled(this@HomeController, di, i) }
            setNegativeButton("Don't Allow") { di: DialogInterface, i: Int -> onGallevoDisabled(this@HomeController, di, i) }
        }

        alertDialog.create().show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Codes match the requests made by the enable handlers: 0 location, 1 call phone, 2
        // activity recognition.
        when (requestCode) {
            0 -> {
                layouts.clear()
                // The location result itself is not inspected; any answer marks the page accessed
                // so the rebuild drops it.
                AppUtils.helper.setLocationAccessed(true)
                refreshPermissionPages()
                setupPermissionsPager()
                if (permissionsPager!!.adapter!!.count > 0) {
                    permissionsDialog!!.show()
                }
            }
            1 -> {
                layouts.clear()
                with(AppUtils.helper) {
                    setCallPhoneAccessed(true)
                    // After a denial, a false rationale check means the system will no longer show
                    // the prompt, so the call permission is recorded as blocked.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            setCallPhoneBlocked(true)
                        }
                    }
                }
                refreshPermissionPages()
                setupPermissionsPager()
                if (permissionsPager!!.adapter!!.count > 0) {
                    permissionsDialog!!.show()
                }
            }
            2 -> {
                with(AppUtils.helper) {
                    // Accessed is set whatever the answer, so the activity page is not offered
                    // again; the permitted flag follows the grant result.
                    setActivityAccessed(true)
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        setActivityPermitted(false)
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setActivityPermitted(true)
                        if (isGallevoOn()) {
                            setGallevoPermitted(true)
                            // This is reached on Android Q and later once the activity page is
                            // granted. onGallevoEnabled leaves drive detection to this branch
                            // there and starts it itself only below Q.
                            if (FeatureFlags.isCollisionDetectionEnabled()) {
                                DriveManager.startDriveDetection()
                            }
                        }
                    }
                }
                layouts.clear()
                refreshPermissionPages()
                setupPermissionsPager()
                if (permissionsPager!!.adapter!!.count > 0) {
                    permissionsDialog!!.show()
                }
            }
        }
    }

    private fun setButtonClickListeners() {
        // Each handler gets this instance, since the companion handlers need it to request
        // permissions and rebuild the pager; buttons of pages not yet inflated are null and
        // skipped.
        enableLocBtn?.setOnClickListener { view -> onEnableLocationClick(this, view) }
        disableLocBtn?.setOnClickListener { view -> onDisableLocationClick(this, view) }
        enableActivityBtn?.setOnClickListener { view -> onEnableActivityClick(this, view) }
        disableActivityBtn?.setOnClickListener { view -> onDisableActivityClick(this, view) }
        enableVehBtn?.setOnClickListener { view -> onEnableVehicleClick(this, view) }
        disableVehBtn?.setOnClickListener { view -> onDisableVehicleClick(this, view) }
        enableCallBtn?.setOnClickListener { view -> onEnableCallClick(this, view) }
        disableCallBtn?.setOnClickListener { view -> onDisableCallClick(this, view) }
    }


    private fun togglePanelState() {
        // Keeps an expanded panel expanded and puts it into the collapsed state otherwise, which
        // also brings a hidden panel back.
        if (slidingPanel.panelState == PanelState.EXPANDED) {
            slidingPanel.setPanelState(PanelState.EXPANDED)
        } else {
            slidingPanel.setPanelState(PanelState.COLLAPSED)
        }
    }

    private fun initDrawer() {
        val navigationDrawer =
            supportFragmentManager.findFragmentById(R.id.fragment_navigation_drawer) as LeftMenuFragment
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Needs the toolbar set by initToolbar, which initScreen calls first.
        navigationDrawer.setupDrawer(drawerLayout, toolbar!!)
        navigationDrawer.setListener(this)
    }

    private fun updateGeofences() {
        val geofenceList: List<PollGeofence> = Smart24.getDatabase().getAllGeofences()
        // No stored geofences at all hides the panel.
        if (geofenceList.isEmpty()) {
            slidingPanel.panelState = PanelState.HIDDEN
            return
        }
        togglePanelState()
        var geofence: PollGeofence?
        val currentLocation = LocationHandler.lastLocation
        // Without a last known location the inside list and adapter are left as they were.
        if (currentLocation != null) {
            insideGeofences.clear()

            // A geofence counts as inside when the distance in meters from its center to the
            // current location is strictly below its radius. Example: radius 200 and distance 150
            // is inside; distance 200 is not.
            for (element in geofenceList) {
                geofence = element
                val radius = geofence.radius
                val centerLoc = Location("")
                centerLoc.latitude = geofence.latitude
                centerLoc.longitude = geofence.longitude

                if (centerLoc.distanceTo(currentLocation) < radius) {
                    insideGeofences.add(geofence)
                }
            }
            if (insideGeofences.isEmpty()) {
                slidingPanel.panelState = PanelState.HIDDEN
                return
            }
            togglePanelState()
            // A new layout manager and adapter are built on every update, holding the freshly
            // computed inside list and current location.
            recyclerView.layoutManager = LinearLayoutManager(applicationContext)
            geofenceAdapter = SearchlightAdapter(this, insideGeofences, currentLocation)
            recyclerView.adapter = geofenceAdapter
        }
    }


    private fun initToolbar() {
        toolbar = findViewById(R.id.home_app_bar)
        mTitle = toolbar!!.findViewById(R.id.toolbar_title)
        mTitle.typeface = TypefaceLoader.getBoldTypeface()
        // An empty client name falls back to the app name; otherwise it is upper-cased with the
        // default locale, so "abc" shows as "ABC".
        if (client.isEmpty())
            mTitle.setText(R.string.app_name)
        else
            mTitle.text = client.uppercase(Locale.getDefault())
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
    }


    private fun showTierChangedDialog() {
        val mMaterialDialog: MaterialDialog =
            MaterialDialog.Builder(this).iconRes(R.mipmap.ic_launcher).limitIconToDefaultSize().title("SENTRIX")
                .content(
                    MessageFormat.format(
                        "{0}\n{1}.", getString(R.string.tier_changed_to),
                        AppUtils2.getSubscriptionName()
                    )
                ).contentGravity(GravityEnum.CENTER).positiveText(R.string.ok)
                .positiveColor(ContextCompat.getColor(Smart24.getAppContext(), R.color.colorBlack)).build()
        // Neither back nor an outside tap closes it; only the OK button does.
        mMaterialDialog.setCancelable(false)
        mMaterialDialog.setCanceledOnTouchOutside(false)
        mMaterialDialog.show()
    }

    private fun initScreen() {
        Smart24.setSupportToken(AppUtils.helper.getTrackerId())
        appVersion = AppUtils2.getAppVersionName()
        // client must be set before initToolbar, which reads this lateinit value.
        client = AppPrefs.getInstance().getStringValue("client", "")
        toolbar = findViewById(R.id.home_app_bar)
        mTitle = toolbar!!.findViewById(R.id.toolbar_title)
        initToolbar()
        initDrawer()
        // Order matters: toolbar first, then the drawer that needs it, then the home fragment.
        showHomeFragment()
    }

    override fun onBackPressed() {
        val drawerLayout = LeftMenuFragment.drawerLayout
        // C checks whether the start drawer is open, d closes it
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            LeftMenuFragment.drawerLayout!!.closeDrawer(GravityCompat.START)
        } else {
            // Sends the whole task to the background instead of finishing this activity.
            moveTaskToBack(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapbox is initialised with the access token before the layout is inflated.
        Mapbox.getInstance(applicationContext, getString(R.string.accessToken))
        setContentView(R.layout.activity_home)

        // While battery optimization still applies its dialog takes priority and no pages are
        // added here, so the permissions dialog below has no pages and stays hidden.
        if (!NotificationHelper.isBatteryOptimizationIgnored(this)) {
            NotificationHelper.showBatteryOptimizationDialog(this)
        }
        else {
            refreshPermissionPages()
        }

        recyclerView = findViewById(R.id.recyclerViewTriage)
        insideGeofences = ArrayList()

        slidingPanel = findViewById(R.id.sliding_layout)
        arrowImage = findViewById(R.id.arrowIV)
        toolbarContainer = findViewById(R.id.container_toolbar)
        slideTitle = findViewById(R.id.slideTV)
        slidingPanel.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
                // Past halfway the slide title hides and below halfway it shows; an offset of
                // exactly 0.5 leaves it unchanged.
                if (slideOffset > .5) {
                    slideTitle!!.visibility = View.GONE
                } else if (slideOffset < .5) {
                    slideTitle!!.visibility = View.VISIBLE
                }
            }

            override fun onPanelStateChanged(
                panel: View?,
                previousState: PanelState?,
                newState: PanelState?
            ) {
                // Expanded hides the toolbar and points the arrow down; collapsed restores both.
                // Other states change nothing.
                if (newState == PanelState.EXPANDED) {
                    arrowImage!!.setImageResource(R.drawable.ic_arrow_down)
                    toolbarContainer!!.visibility = View.GONE
                } else if (newState == PanelState.COLLAPSED) {
                    arrowImage!!.setImageResource(R.drawable.arrow_up)
                    toolbarContainer!!.visibility = View.VISIBLE
                }
            }
        })

        initScreen()

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Created here so onResume can register it; each geofence update recomputes the panel.
        geofenceReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateGeofences()
            }
        }

        // The tier dialog needs the "tier_change" extra and a level other than "t0".
        if (intent.getBooleanExtra("tier_change", false)
            && SubscriptionLevel.getLevel() != "t0") {
            showTierChangedDialog()
        }

        // The dialog and pager are rebuilt on each onCreate, so the companion handlers act on the
        // newest instance's views.
        permissionsDialog = Dialog(this, android.R.style.ThemeOverlay_Material_Dialog_Alert)
        permissionsDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        permissionsDialog!!.setContentView(R.layout.permissions_dialog)
        permissionsPager = permissionsDialog!!.findViewById(R.id.permissionsViewPager)
        setupPermissionsPager()
        // The dialog opens only when the page list built earlier in onCreate is not empty.
        if (permissionsPager!!.adapter!!.count != 0) {
            permissionsDialog!!.show()
        }

        //Initial location services handling
        checkLocationServices()

        //Initial activity recognition handling
        if (AppUtils.helper.isAndroidQOrLater()) {
            checkActivityRecognitionPermission()
        }
    }


    override fun onSmsConfirmed(message: String, buttonId: Int, type: String) {
        AppUtils2.logDebug(tag, "$type is cancelled.")
    }

    override fun onSmsCancelled(type: String) {
        // Only logs the type; no state changes for either SMS callback.
        AppUtils2.logDebug(tag, "$type is cancelled.")
    }

    private inner class PermissionsPagerAdapter: PagerAdapter() {
        private var inflater: LayoutInflater? = null

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Inflates the page for this position and binds its buttons to the activity fields of its
         * type; the ViewPager may instantiate neighbouring pages too, and each type writes only
         * its own pair of fields.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            inflater =
                getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View =
                inflater!!.inflate(getLayouts()[position], container, false)
            container.addView(view)
            when (getLayouts()[position]) {
                R.layout.location_services_permission -> {
                    enableLocBtn = view.findViewById(R.id.enableLocBtn)
                    disableLocBtn = view.findViewById(R.id.disableLocBtn)
                    val description = view.findViewById<TextView>(R.id.locDescTV)
                    // Android 11 and later, where SDK_INT is above Q, get their own description
                    // text, followed by the shared usage text.
                    val descStr: String = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        getString(R.string.location_services_perm_desc_android11)
                    } else {
                        getString(R.string.location_services_perm_desc)
                    }
                    description.text =
                        "$descStr\n\n${getString(R.string.location_services_usage_description)}"
                }
                R.layout.activity_recognition_permission  -> {
                    enableActivityBtn = view.findViewById(R.id.enableActivityBtn)
                    disableActivityBtn = view.findViewById(R.id.disableActivityBtn)
                }
                R.layout.vehicle_services_permission -> {
                    enableVehBtn = view.findViewById(R.id.enableVehBtn)
                    disableVehBtn = view.findViewById(R.id.disableVehBtn)
                }
                R.layout.call_phone_permission -> {
                    enableCallBtn = view.findViewById(R.id.enableCallBtn)
                    disableCallBtn = view.findViewById(R.id.disableCallBtn)
                }
            }
            // Rebinds listeners on every non-null button field, so buttons of pages inflated
            // earlier keep working.
            setButtonClickListeners()
            return view
        }

        /**
         * Counts the shared companion list, so clearing it without a new adapter or a notify
         * leaves the ViewPager out of step.
         */
        override fun getCount(): Int = getLayouts().size

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // instantiateItem returns the page view itself, which is also why isViewFromObject
            // compares by identity.
            container.removeView(`object` as View)
        }
    }
}
