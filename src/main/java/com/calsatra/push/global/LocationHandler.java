/*
 * Runs as a foreground service that takes fused location updates, keeps the newest fix in the
 * static lastLocation, and sends reports through PushActions. startTracking starts the service.
 * onCreate posts the notification and creates the client, and onStartCommand picks a
 * LocationRequest for the app state and subscribes with it. Each fix goes through
 * onLocationChanged. There it tells the visible UI, sends any check-in or poll that was waiting,
 * or sends a tracking report once the interval has passed, and stores the report time in AppPrefs.
 * requestCheckIn and requestPoll send at once when the fix is under a second old. Otherwise they
 * set a static flag that the next fix consumes.
 */
package com.calsatra.push.global;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.calsatra.push.AppPrefs;
import com.calsatra.push.ApplicationState;
import com.calsatra.push.PushActions;
import com.calsatra.push.Smart24;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.utils.AppSettings;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.NotificationHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationHandler extends Service {
	private static final String TAG = LocationHandler.class.getSimpleName();
	/** The action that the home screen and the map follow the fixes under. */
	public static final String LOCATION_BROADCAST_ACTION = "location_change";

	/**
	 * Shared by all instances: set by requestCheckIn and requestPoll and cleared by the next fix,
	 * so each request sends at most one report.
	 */
	private static Boolean checkinRequested = false, pollRequested = false;
	
	/**
	 * Null until the first fix. requestCheckIn and requestPoll do nothing while it is null, and
	 * SmsDialogFragment reads it for location check-ins.
	 */
	public static Location lastLocation;
	
	FusedLocationProviderClient locationClient;
	/**
	 * A default request; it stays in use if updateLocationRequest returns early because the device
	 * is not registered.
	 */
	LocationRequest locationRequest = new LocationRequest();
	AppPrefs prefs = AppPrefs.getInstance();
	
	/**
	 * Starting at 0 lets the first fix pass the one-second check in onLocationChanged.
	 */
	private long lastCheckTime = 0L;
	/**
	 * Seconds of the last sent report, loaded from "last_report_time" so the tracking interval
	 * carries over a restart.
	 */
	private long lastReportTime;
	
	public LocationHandler() {
		super();
		// instance points at the most recently built object. The static block below fills it at
		// class load, and later constructions, such as the service the system creates, replace it.
		instance = this;
		lastReportTime = prefs.getLong("last_report_time", 0);
	}
	
	public static LocationHandler instance;

	// Creates the shared instance when the class is loaded
	static {
		new LocationHandler();
	}

	LocationCallback locationCallback = new LocationCallback() {
		// A batch can hold several fixes; only the newest, the last in the list, is handled.
		@Override public void onLocationResult(LocationResult result) {
			List<Location> locations = result.getLocations();
			if (locations.size() > 0) {
				Location latest = locations.get(locations.size() - 1);
				onLocationChanged(latest);
			}
		}

		// Only the available case refreshes the notification; losing availability changes nothing
		// here.
		@Override public void onLocationAvailability(LocationAvailability availability) {
			super.onLocationAvailability(availability);
			if(availability.isLocationAvailable()) {
				NotificationHelper.INSTANCE.showMainNotification("");
			}
		}
	};
	
	/**
	 * getLastLocation can deliver null when the provider has no fix, and that case is dropped.
	 */
	private void handleLocation(Location location) {
		if(location != null)
			onLocationChanged(location);
	}
	
	private void broadcastLocation() {
		// The intent carries no extras; receivers read lastLocation themselves. Nothing is sent
		// while the app is in the background.
		if(ApplicationState.instance.isInForeground()) {
			AppUtils2.logDebug(TAG, "Sending location information to user interface");
			Intent intent = new Intent(LOCATION_BROADCAST_ACTION);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	
	public void onLocationChanged(Location location) {
		// This check must run before lastLocation is assigned, and the report after it (sendReport
		// sends nothing without lastLocation). It sends one tracking report on the first fix when
		// no report time was ever stored, and the tracking below counts its interval from it.
		boolean firstReport = lastLocation == null && prefs.getLong("last_report_time", 0) == 0;
		
		lastLocation = location;
		
		if (firstReport) {
			PushActions.sendReport("tracking");
			lastReportTime = AppUtils.helper.getLocalTimeSeconds();
		}
		
		AppUtils2.logDebug(TAG, "onLocationChanged\n" + location);
		
		broadcastLocation();
		
		long currentTimeSeconds = AppUtils2.currentTimeSeconds();
		// Waiting check-in and poll requests take precedence: both can be sent on one fix, and
		// tracking is skipped on that fix.
		if (checkinRequested || pollRequested) {
			if (checkinRequested) {
				checkinRequested = false;
				PushActions.sendReport("checkin");
			}
			if (pollRequested) {
				pollRequested = false;
				PushActions.sendReport("poll");
			}
			lastCheckTime = currentTimeSeconds;
			lastReportTime = AppUtils.helper.getLocalTimeSeconds();
			prefs.putLong("last_report_time", lastReportTime);
		} else {
			// Fixes less than a second after the previous one send nothing. Emergency tracking
			// needs both its flag and an active emergency; otherwise normal tracking applies. For
			// example, with a 300 s interval and a last report at 1000, a fix at 1250 sends
			// nothing and one at 1300 sends.
			if ((currentTimeSeconds - lastCheckTime) >= 1) {
				if ((FeatureFlags.INSTANCE.isEmergencyTrackingEnabled()) && Smart24.isEmergencyActive()) {
					if ((currentTimeSeconds - lastReportTime) >= AppSettings.emergencyIntervalSeconds) {
						PushActions.sendReport("tracking");
						lastReportTime = AppUtils.helper.getLocalTimeSeconds();
						prefs.putLong("last_report_time", lastReportTime);
					}
				} else if ((FeatureFlags.INSTANCE.isNormalTrackingEnabled()) && AppSettings.trackingEnabled) {
					if ((currentTimeSeconds - lastReportTime) >= AppSettings.trackingIntervalSeconds) {
						PushActions.sendReport("tracking");
						lastReportTime = AppUtils.helper.getLocalTimeSeconds();
						prefs.putLong("last_report_time", lastReportTime);
					}
				}
			}
			// Updated on every fix, whether or not a report went out.
			lastCheckTime = currentTimeSeconds;
		}
	}

	/**
	 * getTime() is in milliseconds, so dividing by 1000 gives the fix's age in whole seconds.
	 * Example: now 1000 s and a fix at 999800 ms gives 999, an age of 1, which is not below 1. The
	 * request is therefore flagged and a fresh fix is asked for.
	 */
	public void requestCheckIn() {
		if (lastLocation != null) {
			long currentTimeSeconds = AppUtils2.currentTimeSeconds();
			long locationTimeSeconds = lastLocation.getTime() / 1000;
			long seconds = currentTimeSeconds - locationTimeSeconds;

			if (seconds < 1L) {
				PushActions.sendReport("checkin");
			} else {
				checkinRequested = true;
				requestLastLocation();
			}
		}
	}

	public void requestPoll() {
		if (lastLocation != null) {
			long currentTimeSeconds = AppUtils2.currentTimeSeconds();
			long locationTimeSeconds = lastLocation.getTime() / 1000;
			long seconds = currentTimeSeconds - locationTimeSeconds;

			if (seconds < 1L) {
				PushActions.sendReport("poll");
			} else {
				pollRequested = true;
				requestLastLocation();
			}
		}
	}

	/**
	 * Without location permission nothing happens. A failure is only logged, and a success can
	 * deliver null, which handleLocation drops.
	 */
	public void requestLastLocation() {
		if (!AppUtils.helper.hasLocationPermission(Smart24.getAppContext())) return;

		LocationServices.getFusedLocationProviderClient(this)
				.getLastLocation()
				.addOnSuccessListener(location -> {
					handleLocation(location);
				})
				.addOnFailureListener(e -> {
					AppUtils2.logDebug(TAG, "Error trying to get last GPS location");
					e.printStackTrace();
				});
	}
	
	/**
	 * Does nothing for an unregistered device. Order of choice: foreground first, then an active
	 * emergency, then the normal-tracking flag, else a once-a-day request. It only builds the
	 * request; startLocationUpdates subscribes with it.
	 */
	public void updateLocationRequest() {
		if (!AppUtils2.isRegistered()) return;
		
		if(ApplicationState.instance.isInForeground()) {
			configureForegroundRequest();
		} else {
			if(Smart24.isEmergencyActive()) {
				configureEmergencyRequest();
			} else {
				if (FeatureFlags.INSTANCE.isNormalTrackingEnabled()) {
					configureBalancedRequest();
				} else {
					configureDailyRequest();
				}
			}
		}
	}
	
	private void configureEmergencyRequest() {
		// Computed in int, so a setting above 2,147,483 seconds would wrap before it reaches the
		// request.
		int millis = AppSettings.emergencyIntervalSeconds * 1000;
		locationRequest = new LocationRequest();
        locationRequest.setInterval(millis);
        locationRequest.setFastestInterval(millis);
        
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        locationRequest.setPriority(priority);
	}
	
	/**
	 * A five-second interval whenever the app is visible, with high accuracy only during an
	 * emergency.
	 */
	private void configureForegroundRequest() {
		locationRequest = new LocationRequest();
        locationRequest.setInterval(5 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        
        int priority = Smart24.isEmergencyActive() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        locationRequest.setPriority(priority);
	}

	private void configureDailyRequest() {
		locationRequest = new LocationRequest();
		// One day in milliseconds, 86,400,000, at low power.
		long interval = (long) TimeUnit.DAYS.toMillis(1);
		locationRequest.setInterval(interval);
		locationRequest.setFastestInterval(interval);

		int priority = LocationRequest.PRIORITY_LOW_POWER;
		locationRequest.setPriority(priority);
	}
	
	private void configureBalancedRequest() {
		int millis = AppSettings.trackingIntervalSeconds * 1000;
		locationRequest = new LocationRequest();
        locationRequest.setInterval(millis);
        locationRequest.setFastestInterval(millis);

		int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        locationRequest.setPriority(priority);
	}
	
	/**
	 * From Android O a background start must use startForegroundService, and the service must then
	 * call startForeground, which onCreate does.
	 */
	public static void startTracking(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, LocationHandler.class));
		} else {
			context.startService(new Intent(context, LocationHandler.class));
		}
	}
	
	/**
	 * Before Android M location permission is granted at install, so the check only runs from M
	 * on. The request used is whatever updateLocationRequest built last, and callbacks run on the
	 * calling thread's looper.
	 */
	public void startLocationUpdates() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			/** Return if we do not have the permission to access GPS **/
			if (!AppUtils.helper.hasLocationPermission(Smart24.getAppContext())) return;
		}

		locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		String message = "";
		NotificationHelper n = NotificationHelper.INSTANCE;
		Notification notification = n.createMainNotification("NIMBUS", message, n.getNotificationActivityIntent());
		
		// Called in onCreate so the foreground promise made by startForegroundService is kept
		// before any update starts.
		startForeground(101, notification);
		
		locationClient = LocationServices.getFusedLocationProviderClient(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		updateLocationRequest();
		startLocationUpdates();
		
		// force restart
		return START_STICKY;
	}
	
	/**
	 * Removal is matched by the callback object, so it must run on the instance whose callback was
	 * registered. The service is then stopped through the application context.
	 */
	public void stopLocationUpdates() {
		Context context = Smart24.getAppContext();
		LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
		context.stopService(new Intent(context, LocationHandler.class));
	}
}
