package com.calsatra.push.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calsatra.push.AppPrefs;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.global.SubscriptionLevel;
import com.calsatra.push.inspection.CheckValue;
import com.calsatra.push.inspection.CityRecord;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.sync.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * General utilities and helper methods.
 *
 */
public class AppUtils2 {
    private static final String logTag = AppUtils2.class.getSimpleName();
    private static AppPrefs prefs = AppPrefs.getInstance();

    /**
     * Gets the current date and time in seconds since the Unix epoch.
     *
     * @return The current epoch date and time in seconds.
     */
    public static long currentTimeSeconds() {
        // Integer division truncates the milliseconds.
        return Calendar.getInstance().getTime().getTime() / 1000;
    }

    /**
     * Converts a Unix timestamp to a formatted date string.
     *
     * @param timestamp Unix timestamp in seconds.
     * @return Date string like "2024 June 15, 14:30:00".
     */
    public static String formatTimestamp(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy MMMM dd, HH:mm:ss", Locale.getDefault());
        // The input is in seconds, unlike formatDateTime, which expects milliseconds. Month names
        // follow the default locale.
        return formatter.format(new Date(timestamp * 1000));
    }

    /**
     * Calculates the elapsed time between two timestamps.
     *
     * @param earlierTimestamp The earlier timestamp in milliseconds.
     * @param laterTimestamp The later timestamp in milliseconds.
     * @return A human-readable string showing the time difference (e.g., "2 hour 5 min").
     */
    public static String formatElapsedTime(String earlierTimestamp, String laterTimestamp) {
        // Both inputs are millisecond values as decimal strings. A non-numeric string throws
        // NumberFormatException.
        long totalSeconds = (Long.valueOf(laterTimestamp) - Long.valueOf(earlierTimestamp)) / 1000;
        // Whole days are dropped by the modulo, so 90000 s reports 1 hour.
        int hours = (int) (totalSeconds % (60 * 60 * 24)) / 3600;
        int minutes = (int) (totalSeconds % 3600) / 60;
        int seconds = (int) (totalSeconds % 60);
        // Only the two largest nonzero units are shown. 7500000 ms gives 7500 s, shown as "2 hour
        // 5 min", and the seconds are discarded.
        if (hours != 0) {
            return hours + " " + Smart24.getAppContext().getString(R.string.hour) + " " + minutes + " " + Smart24.getAppContext().getString(R.string.min);
        } else if (minutes != 0) {
            return minutes + " " + Smart24.getAppContext().getString(R.string.min);
        } else if (seconds != 0) {
            return seconds + " " + Smart24.getAppContext().getString(R.string.sec);
        }
        // This returns null when the gap is under one second or an exact multiple of 24 hours.
        // Callers must handle null.
        return null;
    }

    /**
     * Gets the device battery level as a rounded percentage.
     *
     * @return Battery percentage (0-100).
     */
    public static int getBatteryPercent() {
        // A null receiver with a sticky action only reads the last battery broadcast, so nothing
        // stays registered.
        Intent batteryStatus = Smart24.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // This reports 50 percent when the battery extras are missing, so callers never see -1.
        if (level == -1 || scale == -1) {
            return Math.round(50.0f);
        }
        // For example, a level of 37 on a scale of 50 gives 74.
        return Math.round(((float) level / (float) scale) * 100.0f);
    }

    /**
     * Formats latitude and longitude coordinates.
     *
     * @param location Android Location object containing coordinates.
     * @return Formatted coordinates string in decimal degrees or placeholder if unavailable.
     */
    public static String formatCoordinates(Location location) {
        if (null != location) {
            String lon = Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
            String lati = Location.convert(location.getLatitude(), Location.FORMAT_DEGREES);
            // Latitude comes first, then longitude, each in decimal degrees.
            return MessageFormat.format("{0}, {1}", lati, lon);
        } else {
            return Smart24.getAppContext().getString(R.string.acquiring_location);
        }
    }

    public static String formatDateTime(String timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy H:mm");
        // The timestamp is in milliseconds. The hour is not zero-padded, so 9:05 prints as "9:05".
        Date date = new Date(Long.parseLong(timestamp));
        String formattedDate = formatter.format(date);
        return formattedDate;
    }

    /**
     * Returns a human-readable description of the enabled feature flags.
     *
     * @param context The application context.
     * @return A string describing the enabled features.
     */
    public static String getFeatureDescriptions(Context context) {
        String featureDescription = "";
        ArrayList<String> features = FeatureFlags.INSTANCE.getEnabledFeatures();
        // Features are listed in a fixed order, one per line. Every entry except data_collection
        // ends with a newline.
        if (features.contains("normal_tracking")) {
            featureDescription = featureDescription + context.getString(R.string.normal_tracking) + "\n";
        }
        if (features.contains("emergency_tracking")) {
            featureDescription = featureDescription + context.getString(R.string.emergency_tracking) + "\n";
        }
        if (features.contains("poll_location")) {
            featureDescription = featureDescription + context.getString(R.string.poll_location) + "\n";
        }
        if (features.contains("shake_for_emergency")) {
            featureDescription = featureDescription + context.getString(R.string.shake_for_emergency) + "\n";
        }
        if (features.contains("messaging")) {
            featureDescription = featureDescription + context.getString(R.string.messaging) + "\n";
        }
        if (features.contains("checkin")) {
            featureDescription = featureDescription + context.getString(R.string.check_in) + "\n";
        }
        if (features.contains("call_manager")) {
            featureDescription = featureDescription + context.getString(R.string.call_manager) + "\n";
        }
        if (features.contains("sms_fallback")) {
            featureDescription = featureDescription + context.getString(R.string.sms_fallback) + "\n";
        }
        if (features.contains("map")) {
            featureDescription = featureDescription + context.getString(R.string.map) + "\n";
        }
        if (features.contains("map_layers")) {
            featureDescription = featureDescription + context.getString(R.string.map_layer) + "\n";
        }
        if (features.contains("searchlight")) {
            featureDescription = featureDescription + context.getString(R.string.searchlight) + "\n";
        }
        if (features.contains("collision_detection")) {
            featureDescription = featureDescription + context.getString(R.string.collision) + "\n";
        }
        if (features.contains("data_collection")) {
            featureDescription = featureDescription + context.getString(R.string.data_collection);
        }
        return featureDescription;
    }

    /**
     * Gets the nearest place name to the given location.
     *
     * @param location Android Location object containing latitude and longitude.
     * @return Place name string, empty string if not found, or null if the coordinates are invalid.
     */
    public static String getNearestPlaceName(Location location) {
        // Calculate the latitude and longitude for the given location.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        String locationName = "";

        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return null;
        }

        // Create the database.
        GeoNameDatabase db = new GeoNameDatabase(Smart24.getAppContext());

        int mult;
        float xmult;

        // Define the area which we'll search in.
        if (latitude > 89.5 || latitude < -89.5) mult = 20;
        else if (latitude > 89 || latitude < -89) mult = 19;
        else if (latitude > 88 || latitude < -88) mult = 18;
        else if (latitude > 87 || latitude < -87) mult = 17;
        else if (latitude > 86 || latitude < -86) mult = 16;
        else if (latitude > 85 || latitude < -85) mult = 15;
        else if (latitude > 83 || latitude < -83) mult = 13;
        else if (latitude > 80 || latitude < -80) mult = 10;
        else if (latitude > 70 || latitude < -70) mult = 1;
        else if (latitude > 60 || latitude < -60) mult = 1;
        else if (latitude > 50 || latitude < -50) mult = 1;
        else if (latitude > 40 || latitude < -40) mult = 1;
        else mult = 1;

        // Longitude widening factor that pairs with mult. Near the poles a degree of longitude is
        // short, so the box is stretched east-west. At latitude 86.5, mult is 16 and xmult is
        // 14.304124, so the first box spans ±16 degrees of latitude and about ±228.9 degrees of
        // longitude.
        if (mult == 20) xmult = (float) 111.0;
        else if (mult == 19) xmult = (float) 57.216496;
        else if (mult == 18) xmult = (float) 28.608248;
        else if (mult == 17) xmult = (float) 19.072165;
        else if (mult == 16) xmult = (float) 14.304124;
        else if (mult == 15) xmult = (float) 11.443299;
        else if (mult == 13) xmult = (float) 8.191882;
        else if (mult == 10) xmult = (float) 5.0;
        else if (latitude > 60 || latitude < -60) xmult = (float) 2.0;
        else xmult = (float) 1.0;

        // Creating two locations that we can use to measure the distance.
        Location myLocation = new Location("location");
        Location popLocation = new Location("location");
        myLocation.setLatitude(latitude);
        myLocation.setLongitude(longitude);

        int totpops = 0;
        int pop = 0;
        int nearest = 0;
        // Sentinel distance in metres. Any real city found in a pass is closer than this and
        // replaces it.
        double distance = Double.MAX_VALUE;
        int minListing = 0;

        // Loop until we've found the nearest place or we've
        // scanned too far away.
        int i = mult;
        Hashtable<Integer, CityRecord> restable;
        do {
            double minLat, maxLat, minLon, maxLon;
            minLat = latitude - (i * 1.0);
            maxLat = latitude + (i * 1.0);
            minLon = longitude - (i * xmult);
            maxLon = longitude + (i * xmult);

            // Check for the international date line.
            double addLeft = 0, addRight = 0;
            // When the box crosses +180, the overflow is passed on as addRight and the east edge
            // is clamped. At longitude 179.5 with a half-width of 1, maxLon is 180.5, so addRight
            // is 0.5, addLeft is -180 and maxLon is 180.
            if (maxLon > 180) {
                addRight = maxLon - 180;
                addLeft = -180;
                maxLon = 180;
            }
            if (minLon < -180) {
                addLeft = 180 + minLon;
                minLon = -180;
                addRight = 180;
            }

            // Clip Latitudes.
            if (maxLat > 90.0) {
                maxLat = 90;
            }
            if (minLat < -90.0) {
                minLat = -90.0;
            }

            // The result table is read below by keys 0 to size-1, so the query must number its
            // rows contiguously from 0.
            restable = db.queryCitiesInBounds(minLat, maxLat, minLon, maxLon, addLeft, addRight, minListing);
            totpops = restable.size();

            if (restable.size() > 0) {
                // The sentinel is reset on every pass, so nearest and pop only ever describe the
                // rows of the current restable.
                distance = Double.MAX_VALUE;
                for (int tel = 0; tel <= restable.size() - 1; tel++) {

                    // Get the coordinates.
                    CityRecord cr = restable.get(tel);
                    popLocation.setLatitude(cr.getLatitude());
                    popLocation.setLongitude(cr.getLongitude());
                    float thisDist = popLocation.distanceTo(myLocation);
            /*
             * Compare these coordinates with the other
             * coordinates.
             */

                    if (thisDist < distance) {
                        distance = thisDist;
                        nearest = tel;
                        pop = cr.getPopulation();
                    }
                }
            }

            // A hit at exactly 150 m to a place under 250000 people clears the pass count. The
            // next, wider pass then asks only for listings of at least 250000.
            if (totpops > 0 && distance == 150 && pop < 250000) {
                minListing = 250000;
                totpops = 0;
            }
        } while (totpops == 0 && ++i <= 90);

        if (restable.size() > 0) {
            CityRecord cr = restable.get(nearest);
            // Prepare the distance in km.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(1);
            formatter.setMaximumFractionDigits(1);

            // A locale built with only a country code is used just to get the country's display
            // name, shown in the device language.
            Locale loc = new Locale("", cr.getCountryCode());
            // Distance is in metres and is shown in km with one decimal. For example, 12345 m
            // gives "12.3", with the separator depending on the locale.
            String km = formatter.format(distance / 1000);

            // Prepare the complete string.
            locationName = MessageFormat.format("{0}{1} {2}, {3}", km, Smart24.getAppContext().getString(R.string.km_from), cr.getName(), loc.getDisplayCountry());
        }
        // Return the string.
        return locationName;
    }

    /**
     * Handles unified log output with debug mode check.
     *
     * @param tag The log tag identifier.
     * @param message The log message to output.
     */
    public static void logDebug(String tag, String message) {
        // isDebugMode always returns false here, so this never logs.
        if (isDebugMode()) {
            Timber.tag(tag);
            Timber.d(message);
        }
    }

    /**
     * Checks if the application is in debug mode.
     *
     * @return True if in debug mode.
     */
    public static boolean isDebugMode() {
        return false;
    }

    /**
     * Validates password length (minimum 6 characters).
     *
     * @param password The password string to validate.
     * @return True if password meets minimum length requirement.
     */
    public static boolean isValidPassword(String password) {
        int minLength = 6;
        return password.length() >= minLength;
    }

    /**
     * Checks if the device has been registered.
     *
     * @return True if the device is registered.
     */
    public static boolean isRegistered(){
        // A missing key reads as not registered.
        return prefs.contains("registered") && prefs.getBoolean("registered", false);
    }

    /**
     * Checks if a string is null or empty.
     *
     * @param str The string to check.
     * @return True if the string is null, "null", or empty.
     */
    public static boolean isEmptyString(String str) {
        // The text "null", even with surrounding spaces, counts as empty. The match is
        // case-sensitive, so "NULL" is not empty.
        return str == null || str.trim().equals("null") || str.trim().length() <= 0;
    }

    /**
     * Gets the network connection type.
     *
     * @param context Application context.
     * @return "wifi", "cell", or empty string if disconnected.
     */
    public static String getNetworkType(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi is checked first, so it wins when both Wi-Fi and mobile are connected.
        if (wifi.isConnected()) {
            return "wifi";
        }

        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobile != null && mobile.isConnected()) {
            return "cell";
        }

        return "";
    }

    /**
     * Gets the network carrier name.
     *
     * @return The network operator name (e.g., "Telus", "Bell").
     */
    public static String getCarrierName() {
        String carrierName;

        TelephonyManager manager = (TelephonyManager) Smart24.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (null != manager) {
            carrierName = manager.getNetworkOperatorName();
        } else {
            carrierName = "";
        }
        return carrierName;
    }

    /**
     * Gets the network country ISO code.
     *
     * @return The country code (e.g., "ca" for Canada).
     */
    public static String getNetworkCountryIso() {
        String countryIso;

        TelephonyManager manager = (TelephonyManager) Smart24.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (null != manager) {
            countryIso = manager.getNetworkCountryIso();
        } else {
            countryIso = "";
        }
        return countryIso;
    }

    /**
     * Gets and increments the application ID counter.
     *
     * @return The current ID value before incrementing.
     */
    public static int getAndIncrementId(){
        // The first call returns 1 and stores 2. Every call consumes one value.
        int id = prefs.getInt("id", 1);

        logDebug(logTag, "Old Id: " + id);

        prefs.putInt("id", id + 1);

        logDebug(logTag, "New Id: " + prefs.getInt("id", 1));
        return id;
    }

    /**
     * Logs an error to Firebase Crashlytics with a specific error code.
     *
     * @param code The error code identifier.
     * @param errorMessage The error message to report.
     */
    public static void reportError(String code, String errorMessage) {
        boolean isDebugBuild = isDebugMode();

        if (isDebugBuild) {
            return;
        }

        // The custom key holds only the latest message and is replaced on each call.
        FirebaseCrashlytics.getInstance().setCustomKey("message", errorMessage);
        // Issues are reported as "t24.wth." plus the code, so code "42" becomes "t24.wth.42".
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("t24.wth." + code));
    }

    /**
     * Converts density-independent pixels to actual pixels.
     *
     * @param dp The value in density-independent pixels.
     * @return The equivalent value in pixels.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // This uses system display density and truncates. 10 dp at density 2.75 gives 27 px.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Gets the application version code.
     *
     * @return The version code as a string.
     */
    public static String getAppVersionCode(Context context) {
        // On success the real code is returned and on lookup failure null is returned, so "0" is
        // never returned.
        String code = "0";
        try {
            code = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            code = null;
            logDebug(logTag, e.toString());
        }
        return code;
    }

    /**
     * Gets the application version name.
     *
     * @return The version name (e.g., "2.1.0").
     */
    public static String  getAppVersionName() {
        // This stays "0" only when the package lookup fails.
        String versionName = "0";
        try {
            Context context = Smart24.getAppContext();
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logDebug(logTag, e.toString());
        }
        return versionName;
    }

    /**
     * Gets the current push notification token.
     *
     * @return The push token string.
     */
    public static String getPushToken() {
        return prefs.getString("kS24PushToken", "");
    }

    /**
     * Gets the display name of the subscription level.
     *
     * @return The subscription level's display name.
     */
    public static String getSubscriptionName() {
        String name;
        SubscriptionLevel.getInstance();
        name = SubscriptionLevel.getDisplayName();
        return name;
    }

    /**
     * Gets the Twilio phone number.
     *
     * @return The phone number with country code.
     */
    public static String getTwilioNumber() {
        return prefs.getString("twilio_number", "+15555550100");
    }

    /**
     * Retrieves the saved application logo bitmap from internal storage.
     *
     * @return The logo Bitmap, or null if not found.
     */
    public static Bitmap loadLogo() {
        Bitmap b = null;
        try {
            ContextWrapper cw = new ContextWrapper(Smart24.getAppContext());
            File directory = cw.getDir("logo", Context.MODE_PRIVATE);
            // BitmapFactory detects the format from the content, so the PNG written by saveLogo
            // decodes despite the .jpg name. It returns null when the file is undecodable.
            File f = new File(directory, "logo.jpg");
            try (FileInputStream fis = new FileInputStream(f)) {
                b = BitmapFactory.decodeStream(fis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Saves the application logo bitmap to internal storage.
     *
     * @param bitmapImage The bitmap to save.
     */
    public static void saveLogo(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(Smart24.getAppContext());
        File directory = cw.getDir("logo", Context.MODE_PRIVATE);
        // Each save overwrites the single logo file in the app-private "logo" directory.
        File mypath = new File(directory, "logo.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if location services are enabled on the device.
     *
     * @param context Application context.
     * @return True if location mode is not OFF.
     */
    public static boolean isLocationEnabled(Context context){
        // When the setting is missing, 0 is kept. That equals LOCATION_MODE_OFF, so location reads
        // as disabled.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Validates an email address format.
     *
     * @param email The email address to validate.
     * @return True if the email format is valid.
     */
    public static boolean isValidEmail(String email) {
        // A null email throws instead of returning false.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Triggers vibration and plays default notification sound as an alert.
     */
    public static void playAlert() {
        // Vibrate alert.
        Vibrator vibr = (Vibrator) Smart24.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (null != vibr) {
            //noinspection deprecation
            vibr.vibrate(500);
        }

        // Play alert.
        try {
            // getRingtone can return null. The broad catch also covers play() on null, so a
            // missing sound never stops the vibration already started.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(Smart24.getAppContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the application logo by fetching from server if hash differs from stored value.
     *
     * @param id       The logo ID on the server.
     * @param newHash  The new hash value of the logo.
     */
    public static void updateLogo(String id, String newHash) {
        // Check for empty values.
        if (id.isEmpty() || newHash.isEmpty()) {
            return;
        }

        // Check if we already have this logo downloaded.
        AppPrefs prefs = AppPrefs.getInstance();
        // Skips the download when the stored hash matches. The hash is written only after a
        // successful download, so a failed fetch is tried again on the next update.
        if (newHash.equals(prefs.getString("image_hash", ""))) {
            return;
        }

        SyncManager.INSTANCE.fetchImage(id, new LogoCallback(newHash));
    }

    /**
     * Stores a downloaded logo with its hash and notifies listeners on the main thread.
     *
     * @param newHash The hash value of the downloaded logo.
     * @param success Whether the download succeeded.
     * @param bitmap  The downloaded logo.
     * @return Always null.
     */
    static Unit onLogoDownloaded(String newHash, Boolean success, Bitmap bitmap) {
        // success is a boxed Boolean, and a null value throws on unboxing. An empty bitmap is
        // treated as a failed download.
        if (success && bitmap != null && bitmap.getByteCount() > 0) {
            saveLogo(bitmap);
            // The file is written before the hash is stored, then listeners are told.
            AppPrefs.getInstance().putString("image_hash", newHash);
            Handler handler = new Handler(Looper.getMainLooper());
            Intent intent = new Intent("kNotificationDidUpdateLogo");
            // Posted to the main looper so the broadcast is sent from the main thread.
            handler.post(() -> LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(intent));
        }
        // Returns null typed as Unit to satisfy the Kotlin callback signature.
        return null;
    }

    /**
     * Compares two feature flag maps for equality.
     *
     * @param oldFeatures The first feature map.
     * @param newFeatures The second feature map to compare against.
     * @return True if all features have equal values.
     */
    public static boolean areFeatureMapsEqual(ArrayMap<String, CheckValue> oldFeatures,
                                              ArrayMap<String, CheckValue> newFeatures) {
        // With equal sizes, checking every old key against the new map is enough to prove
        // equality. Value equality relies on CheckValue.equals.
        if (oldFeatures.size() != newFeatures.size()) {
            return false;
        }

        for (Map.Entry<String, CheckValue> entry : oldFeatures.entrySet()) {
            CheckValue newValue = newFeatures.get(entry.getKey());
            if (newValue == null || !newValue.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the current application settings to shared preferences.
     */
    public static void saveAppSettings() {
        JSONObject polling = new JSONObject();
        // Each section has its own try, so a failure in one leaves the other sections intact.
        try {
            polling.put("enabled", AppSettings.pollingEnabled);
            polling.put("locked", AppSettings.pollingLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject tracking = new JSONObject();
        try {
            tracking.put("enabled", AppSettings.trackingEnabled);
            tracking.put("interval_seconds", AppSettings.trackingIntervalSeconds);
            tracking.put("interval_locked", AppSettings.trackingIntervalLocked);
            tracking.put("locked", AppSettings.trackingLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject emergency = new JSONObject();
        try {
            emergency.put("interval_seconds", AppSettings.emergencyIntervalSeconds);
            emergency.put("interval_locked", AppSettings.emergencyIntervalLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject shake = new JSONObject();
        try {
            shake.put("enabled", AppSettings.shakeEnabled);
            shake.put("level", AppSettings.shakeLevel);
            shake.put("locked", AppSettings.shakeLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject heartbeat = new JSONObject();
        try {
            heartbeat.put("enabled", AppSettings.heartbeatEnabled);
            heartbeat.put("interval_seconds", AppSettings.heartbeatIntervalSeconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject services = new JSONObject();
        try {
            // Services are always saved as enabled, whatever the current state.
            services.put("location", true);
            services.put("notification", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray contacts = new JSONArray();
        if (AppSettings.contacts.size() > 0) {
            for (HashMap<String, String> map : AppSettings.contacts) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // A missing phone or title drops that key, because JSONObject.put with null
                    // removes the mapping.
                    jsonObject.put("phone", map.get("phone"));
                    jsonObject.put("title", map.get("title"));
                    // Only the text "true", in any case, gives true. A missing value gives false.
                    jsonObject.put("default", Boolean.parseBoolean(map.get("default")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                contacts.put(jsonObject);
            }
        }

        JSONObject settings = new JSONObject();
        try {
            settings.put("polling", polling);
            settings.put("tracking", tracking);
            settings.put("emergency", emergency);
            settings.put("shake_for_emergency", shake);
            settings.put("contacts", contacts);
            settings.put("heartbeat", heartbeat);
            settings.put("services", services);
            // The key named timestamp holds the result of a counter call, not a clock reading.
            settings.put("timestamp", getAndIncrementId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logDebug(logTag, "New settings: " + settings.toString());

        prefs.putString("app_settings", settings.toString());
    }

    /**
     * Returns a JSON string of all enabled feature flags.
     *
     * @return JSON string representation of enabled features.
     */
    public static String getEnabledFeatures() {
        JSONArray enabledFeatures = new JSONArray();
        // These nine features are always listed, regardless of subscription level.
        enabledFeatures.put("emergency_tracking");
        enabledFeatures.put("poll_location");
        enabledFeatures.put("shake_for_emergency");
        enabledFeatures.put("messaging");
        enabledFeatures.put("checkin");
        enabledFeatures.put("call_manager");
        enabledFeatures.put("sms_fallback");
        enabledFeatures.put("map");
        enabledFeatures.put("searchlight");

        // A missing subscription level counts as t1. Any level other than t1 may add
        // normal_tracking when the flag allows it.
        if (!prefs.getString("subscription_level", "t1").equalsIgnoreCase("t1")
                && FeatureFlags.INSTANCE.isNormalTrackingEnabled()) {
            enabledFeatures.put("normal_tracking");
        }
        // The comparison ignores case, so "T3" also unlocks these two features.
        if (prefs.getString("subscription_level", "t1").equalsIgnoreCase("t3")) {
            if (FeatureFlags.INSTANCE.isMapLayersEnabled()) {
                enabledFeatures.put("map_layers");
            }
            if (FeatureFlags.INSTANCE.isCollisionDetectionEnabled()) {
                enabledFeatures.put("collision_detection");
            }
        }

        return enabledFeatures.toString();
    }

    /**
     * Gets the default application settings as a JSONObject.
     *
     * @return Default settings including polling, tracking, and emergency intervals.
     */
    public static JSONObject getDefaultSettings() {
        JSONObject polling = new JSONObject();
        try {
            polling.put("enabled", true);
            polling.put("locked", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject tracking = new JSONObject();
        try {
            tracking.put("enabled", true);
            // The defaults are tracking every 900 s (15 min), emergency every 15 s and heartbeat
            // every 86400 s (24 h), with heartbeat off. Unlike saveAppSettings, there is no
            // services or timestamp entry.
            tracking.put("interval_seconds", 900);
            tracking.put("interval_locked", false);
            tracking.put("locked", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject emergency = new JSONObject();
        try {
            emergency.put("interval_seconds", 15);
            emergency.put("interval_locked", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject shake = new JSONObject();
        try {
            shake.put("enabled", true);
            shake.put("level", "low");
            shake.put("locked", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray contacts = new JSONArray();

        JSONObject heartbeat = new JSONObject();
        try {
            heartbeat.put("enabled", false);
            heartbeat.put("interval_seconds", 86400);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject settings = new JSONObject();
        try {
            settings.put("polling", polling);
            settings.put("tracking", tracking);
            settings.put("emergency", emergency);
            settings.put("contacts", contacts);
            settings.put("shake_for_emergency", shake);
            settings.put("heartbeat", heartbeat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return settings;
    }

    /**
     * Hides the soft keyboard from view.
     *
     * @param context Application context.
     * @param view The view that was focused.
     */
    public static void hideKeyboard(Context context, View view){
        // Flags of 0 hide the keyboard without conditions. The view's window token is needed to
        // target the right window.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
