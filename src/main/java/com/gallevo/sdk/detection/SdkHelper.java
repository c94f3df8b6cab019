/*
 * Static helpers with no shared state, mostly built around a decoded SdkConfig. The config readers
 * walk optional nested sections and fall back to false, null or a default-built object when a link
 * is missing. The two parsers decode Thrift binary data through a BufferTransport and return null
 * on the errors they catch. The rest builds and stops Bluetooth beacon scans, edits SQLite
 * schemas, lists DataPoint fields by reflection, merges worker results and averages values.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.transport.Transport;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.gallevo.sdk.data.DataObject;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.receiver.BeaconReceiver;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.BeaconUtility;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.OsVersionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SdkHelper {

    /**
     * Returns true as soon as misc.enableWakeLockOnAndroid is TRUE, skipping the OS version check.
     * Otherwise it needs a non-null config, a supported OS version and useWakeLockAndroid TRUE in
     * the device config, which may be the default one.
     */
    public static boolean isAccidentDetectionEnabled(SdkConfig sdkConfig) {
        if (sdkConfig != null
                && sdkConfig.misc != null
                && Boolean.TRUE.equals(sdkConfig.misc.enableWakeLockOnAndroid)) {
            return true;
        }

        boolean enabled = false;
        if (sdkConfig != null && OsVersionUtils.isSupportedOsVersion()) {
            DeviceBasedSdkConfig deviceConfig = getOrDefaultConfig(sdkConfig);
            enabled = Boolean.TRUE.equals(deviceConfig.useWakeLockAndroid);
        }
        return enabled;
    }

    /**
     * A null config is allowed here because getOrDefaultConfig supplies a default; the result is
     * true only on a supported OS version with increaseAlarmFrequencyAndroid TRUE.
     */
    public static boolean isUploadEnabled(SdkConfig sdkConfig) {
        DeviceBasedSdkConfig deviceConfig = getOrDefaultConfig(sdkConfig);
        return OsVersionUtils.isSupportedOsVersion()
                && Boolean.TRUE.equals(deviceConfig.increaseAlarmFrequencyAndroid);
    }

    /**
     * Turns the -1 that getColumnIndex returns for a missing column into an exception naming the
     * column.
     */
    public static int getColumnIndexOrThrow(Cursor c, String columnName) {
        int index = c.getColumnIndex(columnName);
        if (index < 0) {
            throw new IndexOutOfBoundsException("Column \"" + columnName + "\" does not exist.");
        }
        return index;
    }

    public static ScanFilter createBeaconScanFilter(UUID proximityUuid, int major, int minor) {
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        // Manufacturer data layout: UUID at 2..17, major at 18..19, minor at 20..21
        byte[] manufacturerData = new byte[23];
        // A mask byte of 0xff makes the scan require that byte to match, while zero mask bytes
        // match anything, so bytes 0, 1 and 22 are never checked.
        byte[] manufacturerDataMask = new byte[23];
        int startByte = 2;
        int manufacturerId = BeaconUtility.DEFAULT_FLAGS;
        String hexString = proximityUuid.toString().replace("-", "");
        int len = hexString.length();
        // The UUID text without dashes has 32 hex digits, giving 16 bytes. Each pair forms one
        // byte, e.g. "a1" gives (10 << 4) + 1 = 161, stored as the byte -95.
        byte[] proximityUuidBytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            proximityUuidBytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }

        System.arraycopy(proximityUuidBytes, 0, manufacturerData, startByte, 16);
        for (int i = startByte; i < startByte + 16; i++) {
            manufacturerDataMask[i] = (byte) 0xff;
        }
        startByte += 16;
        // A value of -1 leaves the two major bytes unmasked, so any major value matches; minor
        // works the same way below.
        if (major != -1) {
            byte[] majorBytes = BeaconUtility.shortToBytes(major);
            System.arraycopy(majorBytes, 0, manufacturerData, startByte, 2);
            for (int i = startByte; i < startByte + 2; i++) {
                manufacturerDataMask[i] = (byte) 0xff;
            }
        }
        // The offset advances even when major is skipped, so minor always sits at bytes 20 and 21.
        startByte += 2;
        if (minor != -1) {
            byte[] minorBytes = BeaconUtility.shortToBytes(minor);
            System.arraycopy(minorBytes, 0, manufacturerData, startByte, 2);
            for (int i = startByte; i < startByte + 2; i++) {
                manufacturerDataMask[i] = (byte) 0xff;
            }
        }
        scanFilterBuilder.setManufacturerData(76, manufacturerData, manufacturerDataMask);
        return scanFilterBuilder.build();
    }

    /**
     * Base64-decodes the key into an in-memory transport and reads an SdkKey from it. Bad base64,
     * write errors and Thrift read errors are logged and give null, and try-with-resources closes
     * the transport on every path.
     */
    public static SdkKey parseSdkKey(String rawKey) {
        try (BufferTransport transport = new BufferTransport()) {

            transport.write(Base64.decode(rawKey, Base64.DEFAULT));
            BinaryProtocol protocol = new BinaryProtocol(transport);
            return SdkKey.ADAPTER.read(protocol);

        } catch (IllegalArgumentException e) {
            Logger.d("SdkKeyUtil", "parse",
                    "Error decoding base64 string for sdkkey: %s", e.getMessage());
        } catch (IOException e) {
            Logger.d("SdkKeyUtil", "parse",
                    "Unable to write sdkKey to transport: " + e.getMessage());
        } catch (ThriftException e) {
            Logger.d("SdkKeyUtil", "parse",
                    "Unable to read sdkKey from binary protocol: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same path as parseSdkKey without the base64 step. Only IOException and ThriftException are
     * turned into null; other exceptions propagate.
     */
    public static SdkConfig parseSdkConfig(byte[] sdkConfigBytes) {
        try {
            Transport transport = new BufferTransport();
            transport.write(sdkConfigBytes);
            BinaryProtocol protocol = new BinaryProtocol(transport);
            return SdkConfig.ADAPTER.read(protocol);

        } catch (IOException e) {

            Logger.d("SdkConfigUtil", "fromBinary",
                    "Unable to write SDKConfig bytes to transport: " + e.getMessage());

        } catch (ThriftException e) {

            Logger.d("SdkConfigUtil", "fromBinary",
                    "Couldn't read SdkConfig from binary protocol" + e.getMessage());

        }
        return null;
    }

    public static DeviceBasedSdkConfig getOrDefaultConfig(SdkConfig sdkConfig) {
        DeviceBasedSdkConfig deviceConfig = null;
        if (sdkConfig != null && sdkConfig.misc != null
                && sdkConfig.misc.deviceBasedSdkConfig != null) {
            deviceConfig = sdkConfig.misc.deviceBasedSdkConfig;
        }

        // A new default-built config is made on each call when the config, misc or
        // deviceBasedSdkConfig is null.
        return deviceConfig == null ? new DeviceBasedSdkConfig.Builder().build() : deviceConfig;
    }

    /**
     * SUCCESS acts as neutral. Equal results return that result, SUCCESS paired with anything
     * returns the other one, and any two different non-SUCCESS results give FAILURE.
     */
    public static GallevoWorker.Result mergeResults(GallevoWorker.Result resultOne,
                                                     GallevoWorker.Result resultTwo) {
        if (resultOne == resultTwo) {
            return resultTwo;
        } else if (resultOne == GallevoWorker.Result.SUCCESS) {
            return resultTwo;
        } else if (resultTwo == GallevoWorker.Result.SUCCESS) {
            return resultOne;
        } else {
            return GallevoWorker.Result.FAILURE;
        }
    }

    /**
     * Null or empty input gives null rather than NaN, and each element is unboxed, so none may be
     * null. Example: [1.0, 2.0, 4.0] sums to 7.0 and returns 7.0 / 3 ≈ 2.333.
     */
    public static Double average(List<Double> values) {
        if (values == null || values.size() == 0) {
            return null;
        }

        double sum = 0;
        for (Double value : values) {
            sum += value;
        }

        return sum / values.size();
    }

    /**
     * Collects each non-null debugDataType into a set, so duplicates collapse. uploadSdkConfig
     * itself must not be null, while a null list gives an empty set.
     */
    public static Set<String> getNames(UploadSdkConfig uploadSdkConfig) {
        Set<String> debugTypes = new HashSet<String>();
        if (uploadSdkConfig.enabledDebugDataTypesUploadConfig != null) {
            for (DebugDataTypeUploadConfig type : uploadSdkConfig.enabledDebugDataTypesUploadConfig) {
                if (type.debugDataType != null) {
                    debugTypes.add(type.debugDataType);
                }
            }
        }
        return debugTypes;
    }

    /**
     * Logs and stores the power save mode when it differs from the stored value.
     *
     * @param context Application context
     */
    public static void maybeLogPowerSaveMode(Context context) {
        // Does nothing where power save mode is unsupported, when no GallevoImpl instance exists
        // or when PowerManager is unavailable.
        if (DeviceUtils.isPowerSaveModeSupported()) {
            GallevoImpl sdk = GallevoImpl.getInstance(context);
            if (sdk == null) {
                return;
            }

            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }

            boolean currentPowerMode = powerManager.isPowerSaveMode();

            GallevoPreferences preferences = sdk.getStorage();
            // Logs and writes only when the live mode differs from the stored one, so repeated
            // calls with no change leave the preferences untouched.
            if (currentPowerMode != preferences.isPowerSaverModeStatus()) {
                Logger.d("BatteryUtility", "maybeLogPowerSaverModeStatus",
                        "Power saver mode changed, with current enabled mode set to: " + currentPowerMode);
                preferences.setPowerSaverModeStatus(currentPowerMode);
            }
        }
    }

    // Db stuff

    public static void dropTable(SQLiteDatabase db, String tableName) {
        // IF EXISTS makes dropping a missing table a no-op; tableName is placed into the SQL as
        // given.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public static void addColumnIfNotExists(SQLiteDatabase db, String tableName,
                                            String columnName,
                                            String columnType) {
        // On a closed database the column is not added; the problem is only logged and the method
        // returns.
        if (!db.isOpen()) {
            String errorMessage = "DB is not open. Cannot execute addColumnIfNotExists for " +
                    tableName + "," + columnName;
            Exception newException = new IllegalStateException(errorMessage);
            //If db is not open queries wont execute
            Logger.d("SQLiteUtility", "addColumnIfNotExists", errorMessage);
            return;
        }

        // Checked first because SQLite's ALTER TABLE ADD COLUMN fails on a column name that
        // already exists.
        if (columnExists(db, tableName, columnName)) {
            return;
        }

        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                tableName,
                columnName,
                columnType));
    }

    public static void addColumnAndUpdate(SQLiteDatabase db, String tableName,
                                          String columnName, String columnType,
                                          String valueToUpdate) {

        SdkHelper.addColumnIfNotExists(db, tableName, columnName, columnType);

        // Sets the column on every row. valueToUpdate goes into the SQL as raw text, so string
        // values need quoting, which addColumnAndUpdateString does.
        db.execSQL("UPDATE " + tableName + " SET " + columnName + " = " + valueToUpdate);
    }

    /**
     * Example: it's becomes 'it''s'. A null value becomes the text 'null' through String.valueOf.
     */
    public static void addColumnAndUpdateString(SQLiteDatabase db, String tableName,
                                                String columnName, String columnType,
                                                String valueToUpdate) {

        // Quotes inside the value are doubled so it stays a single SQL string literal
        addColumnAndUpdate(db, tableName, columnName, columnType,
                "'" + String.valueOf(valueToUpdate).replace("'", "''") + "'");
    }

    public static boolean isDatabaseThread() {
        // True on the BackgroundHandlers looper or on a thread whose name starts with
        // ZDExecService1.
        return Looper.myLooper() == BackgroundHandlers.getLooper()
                || Thread.currentThread().getName().startsWith("ZDExecService1");
    }

    public static boolean columnExists(SQLiteDatabase db,
                                       String tableName,
                                       String columnToFind) {
        boolean structureExists = false;
        String query = "PRAGMA table_info(" + tableName + ")";
        Cursor columns = db.rawQuery(query, null);
        try {
            columns.moveToFirst(); // move to first
            while (!columns.isAfterLast()) {
                String name = columns.getString(1); // get columns names
                if (columnToFind.equals(name)) {
                    structureExists = true;
                    break;
                }
                columns.moveToNext(); // move to next
            }

        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            columns.close();
        }
        return structureExists;
    }

    // Config stuff

    public static boolean hasRule(SdkConfig sdkConfig, FallbackMode rule) {
        // A null config gives false. Otherwise getRules applies, so a config without
        // tripStartModeAndroidV2 holds exactly FallbackMode.Default.
        return sdkConfig != null && getRules(sdkConfig).contains(rule);
    }

    /**
     * Returns the non-static, non-transient fields of this class and its superclasses,
     * up to and including DataPoint, stopping before DataObject.
     *
     * @param clazz class to inspect
     * @return non-static, non-transient fields of the class hierarchy
     */
    public static Field[] getDataPointFields(Class<?> clazz) {
        // Fields go into a HashSet, so the returned array has no fixed order. For a class that
        // reaches neither DataPoint nor DataObject, the walk goes up through Object and ends when
        // getSuperclass returns null. A SecurityException is logged and rethrown.
        Set<Field> fields = new HashSet<Field>();
        try {
            Class<?> c = clazz;
            while (c != DataObject.class && c != null) {
                Field[] declaredFields = c.getDeclaredFields();
                for (int i = 0; i < declaredFields.length; i++) {
                    Field field = declaredFields[i];
                    // ignore transient fields
                    boolean isTransient = Modifier.isTransient(field.getModifiers());
                    // ignore static fields and serialVersionUID
                    if (Modifier.isStatic(field.getModifiers()) || isTransient || "serialVersionUID".equals(field.getName())) {
                        continue;
                    }
                    fields.add(field);
                }
                if (c == DataPoint.class) {
                    break;
                }
                c = c.getSuperclass();
            }
        } catch (SecurityException e) {
            Logger.d("ReflectionUtility", "getDataPointFields",
                    "Security Exception in " + clazz.getName());
            throw e;
        }
        return fields.toArray(new Field[fields.size()]);
    }

    public static Integer getIntervalMinutes(SdkConfig sdkConfig) {
        if (sdkConfig != null
                && sdkConfig.heartbeatConfig != null
                && sdkConfig.heartbeatConfig.jobFrequencyMinutesAndroid != null) {
            // Returns the configured value times 60, e.g. 15 gives 900; it is null when any link
            // is missing.
            return Integer.valueOf(sdkConfig.heartbeatConfig.jobFrequencyMinutesAndroid * 60);
        }
        return null;
    }

    public static void stopBeaconScan(Context context) {
        if (!DeviceUtils.isBeaconScanSupported()) {
            return;
        }

        // FLAG_NO_CREATE returns null instead of creating an intent, so a scan is stopped only if
        // a broadcast intent to BeaconReceiver with request code 100 already exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
                new Intent(context, BeaconReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            BluetoothLeScanner scanner = BeaconUtility.getBluetoothLeScannerIfEnabled(context);
            if (scanner == null) {
                Logger.d("BeaconScanner", "stopBeaconScan",
                        "Failed to stop beacon scanning. Bluetooth not available");
                return;
            }
            scanner.stopScan(pendingIntent);
            Logger.d("BeaconScanner", "stopBeaconScan", "Beacon Scan Stopped");
        } else {
            Logger.d("BeaconScanner", "stopBeaconScan",
                    "Pending intent unavailable for stopping beacon scan.");
        }
    }

    public static SdkLogConfig getLogConfig(SdkConfig sdkConfig) {
        // sdkConfig must not be null. Without a log config, the fallback saves at Debug level.
        if (sdkConfig.sdkLogConfig != null) {
            return sdkConfig.sdkLogConfig;
        }

        return new SdkLogConfig.SdkLogConfigBuilder()
                .setSaveLevel(LogLevel.Debug)
                .build();
    }

    public static List<FallbackMode> getRules(SdkConfig sdkConfig) {
        if ((sdkConfig != null) && (sdkConfig.tripDetection != null) &&
                (sdkConfig.tripDetection.tripStartModeAndroidV2 != null) &&
                (!sdkConfig.tripDetection.tripStartModeAndroidV2.isEmpty())) {

            // Null entries are dropped, so a list holding only nulls yields an empty list rather
            // than the Default fallback; each call returns a new mutable list.
            List<FallbackMode> fallbackModes = new ArrayList<>();
            for (FallbackMode fallbackMode : sdkConfig.tripDetection.tripStartModeAndroidV2) {
                if (fallbackMode != null) {
                    fallbackModes.add(fallbackMode);
                }
            }
            return fallbackModes;
        } else {
            return new ArrayList<>(Collections.singletonList(FallbackMode.Default));
        }
    }

    public static boolean isTripFeatureEnabled(SdkConfig sdkConfig) {
        if (sdkConfig != null
                && sdkConfig.tripDetection != null
                && sdkConfig.tripDetection.dvpConfig != null) {
            return Boolean.TRUE.equals(sdkConfig.tripDetection.dvpConfig.enableFeatureGeneration);
        }
        return false;
    }

    public static boolean isBackgroundEnabled(SdkConfig sdkConfig) {
        return sdkConfig != null &&
                sdkConfig.misc != null &&
                Boolean.TRUE.equals(sdkConfig.misc.enableHighFreqGpsAndroid);
    }

    public static boolean isPrivacyEnabled(SdkConfig sdkConfig) {
        return sdkConfig != null &&
                sdkConfig.tripDetection != null &&
                Boolean.TRUE.equals(sdkConfig.tripDetection.motorcycleFeatureEnabled);
    }

    public static boolean hasMinLevel(SdkConfig sdkConfig) {
        if (sdkConfig == null) {
            return false;
        }

        // A missing schemaVersion counts as 0, so the result is true from version 3 up, e.g. 2
        // gives false and 3 gives true.
        int schemaVersion = (sdkConfig.schemaVersion != null ? sdkConfig.schemaVersion : 0);

        return schemaVersion >= 3;
    }

    public static boolean isNestedFeatureEnabled(SdkConfig sdkConfig) {
        // Unlike the other readers, this one needs sdkConfig itself to be non-null.
        if (sdkConfig.eventDetection != null
                && sdkConfig.eventDetection.v4Config != null
                && sdkConfig.eventDetection.v4Config.accidentConfig != null) {
            return Boolean.TRUE.equals(sdkConfig.eventDetection.v4Config.accidentConfig.sendIntermediateCallback);
        }
        return false;
    }
}
