/*
 * Gathers app-wide helpers behind the single Helper instance exposed as AppUtils.helper. Most
 * methods read or write values in AppPrefs, such as permission-prompt flags, the notification
 * count, client id, email and device id, while onboarding state goes straight to the
 * "Smart24Prefs" shared preferences file. Other methods format times and colors, manage Firebase
 * topic subscriptions, store activity events in the app database, and build the comma-separated
 * payloads that AesEncryptor encrypts for SMS. getCurrentCountry finds the country of the last
 * known location by searching a city database in growing boxes. The test flag is computed once,
 * lazily, through UserPrefs.
 */
package com.calsatra.push.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calsatra.push.AppPrefs;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.sync.ApiConfig;
import com.calsatra.push.sync.RequestIdGenerator;
import com.calsatra.push.fragment.EmergencyAction;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.global.SubscriptionLevel;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.CityRecord;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class AppUtils {

    /**
     * Only instance of Helper, since its constructor is private; callers reach every helper method
     * through this field.
     */
    public static final Helper helper = new Helper();

    private static final String tag = AppUtils.class.getSimpleName();

    /**
     * Evaluated on the first getValue call by UserPrefs, which checks whether the Espresso class
     * can be loaded, then cached for the rest of the process.
     */
    private static final Lazy<Boolean> runningTestLazy = LazyKt.lazy(UserPrefs.instance);

    public static final String getTag() {
        return tag;
    }

    public static final Lazy getRunningTestLazy() {
        return runningTestLazy;
    }

    public static final class Helper {

        private Helper() {
        }

        /**
         * The first call triggers the lazy Espresso check; later calls reuse its cached answer.
         */
        public final boolean isRunningTest() {
            return ((Boolean) getRunningTestLazy().getValue()).booleanValue();
        }

        public final boolean isGallevoOn() {
            return AppPrefs.getInstance().getBoolean("s24_permission_gallevo_on", false);
        }

        public final void setOnboardingPagesRead(boolean value) {
            // Uses the "Smart24Prefs" file directly rather than AppPrefs; isOnboardingPagesRead
            // reads the same file and key, so both must change together.
            SharedPreferences prefs = Smart24.getInstance().getSharedPreferences("Smart24Prefs", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("s24_onboarding_pages_read", value);
            // apply writes to disk asynchronously, but the new value is visible in memory to the
            // next read at once.
            editor.apply();
        }

        public final boolean isOnboardingPagesRead() {
            final boolean value;

            SharedPreferences prefs = Smart24.getInstance().getSharedPreferences("Smart24Prefs", Context.MODE_PRIVATE);
            // False until setOnboardingPagesRead(true) has been stored.
            value = prefs.getBoolean("s24_onboarding_pages_read", false);

            return value;
        }

        public final boolean isAlertGallevoAccessed() {
            String subscriptionLevel = SubscriptionLevel.getLevel();
            // Only the "t3" level consults the stored flag; any other level, null included,
            // returns true as if the prompt had already been accessed.
            if(Intrinsics.areEqual(subscriptionLevel, "t3")){
                return AppPrefs.getInstance().getBoolean("s24_permission_alert_gallevo_accessed", false);
            }else {
                return true;
            }
        }

        public final void setGallevoOn(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_gallevo_on", value);
        }

        public final void setAlertGallevoAccessed(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_gallevo_accessed", value);
        }

        public final void setAlertGallevoSkipped(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_gallevo_skipped", value);
        }

        public final void setGallevoPermitted(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_gallevo_permitted", value);
        }

        /**
         * Same tier rule as isAlertGallevoAccessed: non-"t3" levels always count as skipped.
         */
        public final boolean isAlertGallevoSkipped() {
            String subscriptionLevel = SubscriptionLevel.getLevel();
            if(Intrinsics.areEqual(subscriptionLevel, "t3")){
                return AppPrefs.getInstance().getBoolean("s24_permission_alert_gallevo_skipped", false);
            }else {
                return true;
            }
        }

        public final boolean isGallevoPermitted() {
            return AppPrefs.getInstance().getBoolean("s24_permission_gallevo_permitted", false);
        }

        /**
         * Resolves the resource id against the application context, so no Activity is needed.
         */
        public final String getStringResource(int name) {
            Context context = Smart24.getAppContext();
            String s = context.getString(name);
            return s;
        }

        /**
         * Accepts values with or without a leading "#", so "FF0000" and "#FF0000" parse alike.
         * Null, empty, the literal "null" and any value Color.parseColor rejects all yield opaque
         * black; a rejected value is also reported through AppUtils2.reportError.
         */
        public final int parseColorSafely(String value) {
            try {
                if (value != null) {
                    if (!Intrinsics.areEqual(value, "")) {
                        if (!Intrinsics.areEqual(value, "null")) {
                            int color = Color.parseColor(value.startsWith("#") ? value : "#" + value);
                            return color;
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils2.reportError("", "message: " + e.getMessage() + " | localizedMessage: " + e.getLocalizedMessage());
            }
            // Opaque black, written as a long literal and cast so the set alpha bits fit in the
            // int.
            return (int) 0xFF000000L;
        }

        /**
         * Maps a rate to a color resource id. Ranges are checked in order and share endpoints, so
         * the first match wins: 1 gives green, 2 yellow, 3 orange, 4 red-orange, 5 red, and
         * anything above 5 gray.
         */
        public final int getIncidentRateColor(int rate) {
            int value;
            long longRate = (long) rate;

            // The lower bound is Long.MIN_VALUE, so every rate at or below 1, negatives included,
            // is green.
            if ((long) 0x8000000000000000L <= longRate && longRate <= (long) 1) {
                value = 1;
            } else {
                value = 0;
            }
            if (value != 0) {
                value = R.color.incidentRateGreen;
                return value;
            }
            if (1 <= rate && rate <= 2) {
                value = 1;
            } else {
                value = 0;
            }
            if (value != 0) {
                value = R.color.incidentRateYellow;
                return value;
            }
            if (2 <= rate && rate <= 3) {
                value = 1;
            } else {
                value = 0;
            }
            if (value != 0) {
                value = R.color.incidentRateOrange;
                return value;
            }
            if (3 <= rate && rate <= 4) {
                value = 1;
            } else {
                value = 0;
            }
            if (value != 0) {
                value = R.color.incidentRateRedOrange;
                return value;
            }
            if (4 <= rate && rate <= 5) {
                value = 1;
            } else {
                value = 0;
            }
            if (value != 0) {
                value = R.color.incidentRateRed;
                return value;
            }

            return R.color.colorGray;
        }

        public final int getNotifCount() {
            return AppPrefs.getInstance().getInt("notif_count", 0);
        }

        public final void setNotifCount(int value) {
            AppPrefs.getInstance().putInt("notif_count", value);
        }

        /**
         * Does nothing unless AppUtils2.isDebugMode() is true; otherwise the prefixed message goes
         * both to LogRecorder and to the debug log under this class's tag.
         */
        public final void debugLog(String message) {
            if (!AppUtils2.isDebugMode()) {
                return;
            }
            String debugMessage = "[Debug] " + message;
            LogRecorder.Companion.record("", debugMessage);
            AppUtils2.logDebug(getTag(), debugMessage);
        }

        /**
         * Subscribes to the shared "s24.gen" topic without the registration check that
         * subscribeClientTopics makes.
         */
        public final void subscribeGeneralTopic() {
            FirebaseMessaging.getInstance().subscribeToTopic("s24.gen");
        }

        /**
         * The string must hold epoch milliseconds, since the parsed value goes straight into Date;
         * output is day/month/year with 24-hour time in the device time zone.
         */
        public final String formatDate(String timestamp) {
            long time = parseTimestamp(timestamp);
            Date date = new Date(time);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
            return dateFormat.format(date);
        }

        /**
         * Long.parseLong throws NumberFormatException for null, empty or non-numeric input; no
         * fallback is applied here.
         */
        public final long parseTimestamp(String value) {
            return Long.parseLong(value);
        }

        /**
         * Shifts time by the local clock minus the server clock, both in whole seconds from the
         * helpers below. For example, local 1000 and server 990 give a difference of 10, so time
         * 5000 becomes 5010 before AppUtils2.formatTimestamp formats it.
         */
        public final String getAdjustedDateTime(long time) {
            Timestamp timestamp = new Timestamp(time);
            Timestamp localTime = new Timestamp(getLocalTimeSeconds());
            Timestamp serverTime = new Timestamp(getServerTimeSeconds());
            long dif = (localTime.getTime() - serverTime.getTime());
            Timestamp adjustedTime = new Timestamp(timestamp.getTime() + dif);

            AppUtils2.formatTimestamp(adjustedTime.getTime());
            return AppUtils2.formatTimestamp(adjustedTime.getTime());
        }

        /**
         * Converts the request manager's current time to whole seconds, the same unit as
         * getLocalTimeSeconds. Only an Error thrown on the way is caught: it is reported and the
         * local clock is used instead, so the difference in getAdjustedDateTime becomes zero.
         */
        public final long getServerTimeSeconds() {
            long serverTime;
            try {
                long timestamp = Smart24.requestManager.getCurrentTime();

                Timestamp now = new Timestamp(timestamp);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                // Zeroing the milliseconds before dividing by 1000 gives a whole second count,
                // e.g. 12345678 ms becomes 12345 s.
                calendar.set(Calendar.MILLISECOND, 0);

                serverTime =
                        calendar.getTime().getTime() / 1000;
            } catch (Error e) {
                AppUtils2.reportError(tag, e.getMessage());
                serverTime = getLocalTimeSeconds();
            }
            return serverTime;
        }

        /**
         * Device clock in whole seconds; also the fallback for getServerTimeSeconds.
         */
        public final long getLocalTimeSeconds() {
            long timeInSeconds = Calendar.getInstance().getTime().getTime() / 1000;
            return timeInSeconds;
        }

        /**
         * The activity, call-phone and location prompt flags below all default to false and,
         * unlike the gallevo alert flags, do not depend on the subscription level.
         */
        public final boolean isAlertActivityAccessed() {
            return AppPrefs.getInstance().getBoolean("s24_permission_alert_activity_accessed", false);
        }

        public final void setActivityPermitted(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_activity_permitted", value);
        }

        public final boolean isAlertActivitySkipped() {
            return AppPrefs.getInstance().getBoolean("s24_permission_alert_activity_skipped", false);
        }

        public final void setActivityAccessed(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_activity_accessed", value);
        }

        public final void setActivitySkipped(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_activity_skipped", value);
        }

        public final boolean isAlertCallPhoneAccessed() {
            return AppPrefs.getInstance().getBoolean("s24_permission_alert_call_phone_accessed", false);
        }

        public final boolean isAlertCallPhoneBlocked() {
            return AppPrefs.getInstance().getBoolean("s24_permission_alert_call_phone_blocked", false);
        }

        public final void setCallPhoneBlocked(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_call_phone_blocked", value);
        }

        public final boolean isAlertCallPhoneSkipped() {
            return AppPrefs.getInstance().getBoolean("s24_permission_alert_call_phone_skipped", false);
        }

        public final boolean isCollisionDetectionEnabled() {
            return AppPrefs.getInstance().getBoolean("collision_detection", false);
        }

        public final boolean isAlertLocationAccessed() {
            return AppPrefs.getInstance().getBoolean("s24_permission_alert_location_accessed", false);
        }

        public final boolean isAlertLocationSkipped() {
            return AppPrefs.getInstance().getBoolean("s24_permission_alert_location_skipped", false);
        }

        public final void setCallPhoneAccessed(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_call_phone_accessed", value);
        }

        public final void setCallPhoneSkipped(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_call_phone_skipped", value);
        }

        public final void setLocationAccessed(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_location_accessed", value);
        }

        public final void setLocationSkipped(boolean value) {
            AppPrefs.getInstance().putBoolean("s24_permission_alert_location_skipped", value);
        }

        /**
         * -1 means no client id is stored; the topic methods below skip their work for it.
         */
        public final int getClientId() {
            return AppPrefs.getInstance().getInt("client_id", -1);
        }

        /**
         * Returns the stored id, or on first call (or when the stored value is empty) generates
         * one through RequestIdGenerator and saves it, so later calls return the same id.
         */
        public final String getDeviceId() {
            AppPrefs instance = AppPrefs.getInstance();
            String value = instance.getString("T24SMART24DEVICEID", "");
            boolean notEmpty = value.length() > 0;
            if (notEmpty) {
                return value;
            }

            //generate unique device id
            String deviceId = RequestIdGenerator.INSTANCE.generate();

            //set it to local storage
            instance.putString("T24SMART24DEVICEID", deviceId);

            return deviceId;
        }

        /**
         * Only the API version followed by a "|" separator, e.g. version "5" gives "5|".
         */
        public final String getDeviceInfo() {
            return ApiConfig.Companion.getApiVersion() + "|";
        }

        public final String getEmail() {
            return AppPrefs.getInstance().getString("email", "");
        }

        public final String getAndroidVersion() {
            String androidVersion = Build.VERSION.RELEASE;
            return androidVersion;
        }

        public final void setEmail(String value) {
            AppPrefs.getInstance().putString("email", value);
        }

        public final String getTrackerId() {
            return AppPrefs.getInstance().getString("tracker_id", "");
        }

        public final String getAppPackageName() {
            return Smart24.getAppContext().getPackageName();
        }

        // doubles single quotes so the value can be embedded in SQL
        public final String escapeSqlQuotes(String value) {
            // Null passes through unchanged; "it's" becomes "it''s".
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * True only when both fine and coarse location permissions are granted; either one alone
         * gives false.
         */
        public final boolean hasLocationPermission(Context context) {
            return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Q is API level 29.
         */
        public final boolean isAndroidQOrLater() {
            boolean androidQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            return androidQOrLater;
        }

        /**
         * Subscribes to "<id>.searchlight" and "<id>.gen", e.g. 42 gives "42.searchlight" and
         * "42.gen", but only when AppUtils2.isRegistered() is true and the id is not -1.
         */
        public final void subscribeClientTopics(int clientId) {
            if (AppUtils2.isRegistered()) {
                if (clientId != -1) {
                    FirebaseMessaging.getInstance().subscribeToTopic(clientId + ".searchlight");
                    FirebaseMessaging.getInstance().subscribeToTopic(clientId + ".gen");
                }
            }
        }

        /**
         * Reads the stored client id rather than taking a parameter, so it must run before the
         * stored id changes or is cleared, or the old topics stay subscribed.
         */
        public final void unsubscribeClientTopics() {
            if (getClientId() != -1) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(getClientId() + ".searchlight");
                FirebaseMessaging.getInstance().unsubscribeFromTopic(getClientId() + ".gen");
            }
        }

        /**
         * Builds one ActivityLog and inserts it into the app database straight away; timestamp is
         * passed as the int the ActivityLog constructor takes.
         */
        public final void postActivityEvent(ActivityLog.ActivityType type, int timestamp, String remarks) {
            ActivityLog activityLog = new ActivityLog(type, timestamp, remarks);

            Smart24.getDatabase().insertActivity(activityLog);
        }

        /**
         * Plaintext is five comma-separated fields: "1", app version name, message type 4,
         * messageTime, then id|message. A cannedId of "-1" becomes an empty id, so "-1" with
         * "Help" ends in "|Help". Crypto exceptions from AesEncryptor.encrypt pass to the caller.
         */
        public final String buildEncryptedCannedSms(String cannedId, String message, long messageTime) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            //get id and message
            String id = (Intrinsics.areEqual(cannedId, "-1") ? "" : cannedId);
            String appVersionName = AppUtils2.getAppVersionName();

            //build message
            String cannedText = id + "|" + message;
            final String finalMessage = "1" + "," + appVersionName + "," + 4 + "," + messageTime + "," + cannedText;
            return AesEncryptor.encrypt(finalMessage);
        }

        /**
         * Plaintext holds eleven comma-separated fields: "1", app version name, the
         * EmergencyAction ordinal as type, latitude and longitude in decimal degrees, altitude,
         * accuracy, speed, bearing, battery percent and count. Because the ordinal is sent,
         * reordering EmergencyAction constants changes the message.
         */
        public final String buildEncryptedLocationSms(Location location, EmergencyAction type, int count) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

            String appVersionName = AppUtils2.getAppVersionName();
            String latitude = Location.convert(location.getLatitude(), Location.FORMAT_DEGREES);
            String longitude = Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
            String altitude = String.valueOf(location.getAltitude());
            String accuracy = String.valueOf(location.getAccuracy());
            String speed = String.valueOf(location.getSpeed());
            String heading = String.valueOf(location.getBearing());
            int batteryLevel = AppUtils2.getBatteryPercent();

            //build message
            String cannedText = "1" + "," + appVersionName + "," + type.ordinal() + "," + latitude
                    + "," + longitude + "," + altitude + "," + accuracy
                    + "," + speed + "," + heading + "," + batteryLevel + "," + count;
            return AesEncryptor.encrypt(cannedText);
        }

        /**
         * Same layout as buildEncryptedCannedSms but with type 3 and the latitude and longitude in
         * decimal degrees inserted before messageTime, giving seven fields; a cannedId of "-1"
         * again becomes an empty id.
         */
        public final String buildEncryptedLocationCannedSms(Location location, String cannedId, String message, long messageTime) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            //get id and message
            String id = (Intrinsics.areEqual(cannedId, "-1") ? "" : cannedId);
            String appVersionName = AppUtils2.getAppVersionName();

            //build message
            String cannedText = id + "|" + message;

            return AesEncryptor.encrypt("1" + "," + appVersionName
                    + "," + 3 + "," + Location.convert(location.getLatitude(), Location.FORMAT_DEGREES)
                    + "," + Location.convert(location.getLongitude(), Location.FORMAT_DEGREES)
                    + "," + messageTime + "," + cannedText);
        }

        //Find current country
        public final String getCurrentCountry() {
            // Returns null when there is no last known location or either coordinate is NaN;
            // otherwise the display name of the country of the nearest city found.
            Location lastLocation = LocationHandler.lastLocation;
            if(lastLocation == null) {
                return null;
            }
            double lat = lastLocation.getLatitude();
            double lon = lastLocation.getLongitude();

            if(Double.isNaN(lat) || Double.isNaN(lon))
                return null;
            GeoNameDatabase databaseHelper = new GeoNameDatabase(Smart24.getAppContext());
            // epsilon - longitude degrees searched per latitude degree, radius - starting search radius in degrees
            float epsilon;
            int radius;
            // Nearer the poles the starting radius grows and epsilon widens the longitude span, so
            // the first box is more likely to hold cities; at or below 80 degrees of latitude the
            // radius starts at 1. For example, lat 45 gives radius 1 and epsilon 1, a box from 44
            // to 46 latitude and from lon minus 1 to lon plus 1.
            if ((lat > 89.5) || (lat < -89.5)) {
                radius = 20;
                epsilon = 111f;
            } else if ((lat > 89.0) || (lat < -89.0)) {
                radius = 19;
                epsilon = 57.216496f;
            } else if ((lat > 88.0) || (lat < -88.0)) {
                radius = 18;
                epsilon = 28.608248f;
            } else if ((lat > 87.0) || (lat < -87.0)) {
                radius = 17;
                epsilon = 19.072165f;
            } else if ((lat > 86.0) || (lat < -86.0)) {
                radius = 16;
                epsilon = 14.304124f;
            } else if ((lat > 85.0) || (lat < -85.0)) {
                radius = 15;
                epsilon = 11.443299f;
            } else if ((lat > 83.0) || (lat < -83.0)) {
                radius = 13;
                epsilon = 8.191882f;
            } else if ((lat > 80.0) || (lat < -80.0)) {
                radius = 10;
                epsilon = 5f;
            } else if ((lat > 70.0) || (lat < -70.0)) {
                radius = 1;
                epsilon = 2f;
            } else if ((lat > 60.0) || (lat < -60.0)) {
                radius = 1;
                epsilon = 2f;
            } else if ((lat > 50.0) || (lat < -50.0)) {
                radius = 1;
                epsilon = 1f;
            } else if ((lat > 40.0) || (lat < -40.0)) {
                radius = 1;
                epsilon = 1f;
            } else {
                radius = 1;
                epsilon = 1f;
            }
            Location referenceLocation = new Location("location");
            referenceLocation.setLatitude(lat);
            referenceLocation.setLongitude(lon);
            Location cityLocation = new Location("location");
            Hashtable<Integer, CityRecord> aCity = null;
            // Sentinel distance in meters. Any found city is nearer than this.
            float dLocation = Float.MAX_VALUE;
            // minimum population of the queried cities, 0 is for all the cities
            int minPopulation = 0;
            // population of the city which is the nearest
            int nPopulation = 0;
            int nNearestCity = 0;
            // Population threshold applied when the nearest city is rejected below.
            int extent = 250000;

            // Each pass queries one box; a pass that ends with cn at 0 widens radius by one degree
            // and tries again, up to radius 90.
            while (true) {
                // calculate the query bound
                double lowLatitude = lat - radius;
                double highLatitude = radius + lat;

                double longitudeSpan = radius * epsilon;
                double lowLongitude = lon - longitudeSpan;
                double highLongitude = longitudeSpan + lon;

                double low2Longitude = 0;
                double high2Longitude = 0;

                // latitude corresponds to y and longitude to x
                if (highLongitude > 180)
                {
                    high2Longitude = highLongitude - 180;
                    highLongitude = 180;
                    low2Longitude = -180;
                }
                // Crossing -180 is handled likewise: lon -179.5 with span 1 gives low -180.5, so
                // the main range starts at -180 and the second runs from -0.5 to 180.
                if(lowLongitude < -180)
                {
                    low2Longitude = lowLongitude + 180;
                    lowLongitude = -180;
                    high2Longitude = 180;
                }

                // Latitude bounds are clamped to the valid range of -90 to 90.
                if(highLatitude > 90) {
                    highLatitude = 90;
                }
                if(lowLatitude < -90) {
                    lowLatitude = -90;
                }
                // get the cities which are located in the query bound.
                aCity = databaseHelper.queryCitiesInBounds(lowLatitude, highLatitude,
                        lowLongitude, highLongitude, low2Longitude,
                        high2Longitude, minPopulation);
                int cn = aCity.size();
                // get the nearest city with a certain population
                if (aCity.size() > 0) {
                    dLocation = Float.MAX_VALUE;
                    // Reads cities by integer keys 0 to size-1 and keeps the smallest distanceTo,
                    // in meters, together with its index and population.
                    for (int i = 0; i <= aCity.size() - 1; i++) {
                        CityRecord cr = aCity.get(i);
                        cityLocation.setLatitude(cr.getLatitude());
                        cityLocation.setLongitude(cr.getLongitude());
                        float distance = cityLocation.distanceTo(referenceLocation);
                        if (distance < dLocation) {
                            nPopulation = cr.getPopulation();
                            nNearestCity = i;
                            dLocation = distance;
                        }
                    }

                    // nearest city exactly 150 m away with a small population: search again for larger cities only
                    if ((cn > 0) && (dLocation == 150) && (nPopulation < extent)) {
                        // Setting cn to 0 makes the check below widen the radius and query again
                        // with minPopulation raised to extent.
                        cn = 0;
                        minPopulation = extent;
                    }
                }
                // Once radius passes 90 the loop stops retrying; if the last pass still had cities
                // (only possible after the 150 m rejection) their nearest is returned, otherwise
                // the loop breaks and null is returned.
                if (cn <= 0) {
                    radius++;
                    if (radius <= 90 && cn == 0) {
                        continue;
                    }
                }
                if (aCity.size() > 0) {
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nf.setMinimumFractionDigits(1);
                    nf.setMaximumFractionDigits(1);

                    // Every city beats the sentinel distance, so nNearestCity is the nearest one
                    // of this pass.
                    String countryCode = aCity.get(nNearestCity).getCountryCode();
                    // An empty language with the city's country code gives a Locale whose
                    // getDisplayCountry returns the country name in the device's default locale.
                    return new Locale("", countryCode).getDisplayCountry();
                }
                break;
            }
            return null;
        }
        
    }
}
