package com.gallevo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.SdkDataType;
import com.gallevo.sdk.detection.UploadBatch;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.GallevoContentProvider;
import com.gallevo.sdk.utilities.SdkUtils;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What a device does for the SDK and Robolectric leaves out: the manifest's content providers
 * (WorkManager's start-up, the SDK's context holder) are created, the device has an ANDROID_ID, and
 * the services the SDK starts get started (the SDK waits on its own looper until they have).
 * {@link #idle()} runs the main looper, those services, the SDK's looper and its scheduler until
 * all are idle.
 */
public final class SdkHost {
    private SdkHost() {
    }

    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4086");
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.calsatra.push.androidx-startup");
        Robolectric.setupContentProvider(GallevoContentProvider.class,
                "com.calsatra.push.gallevocontentprovider");
        return app;
    }

    /**
     * The SDK as its earlier setup left it: configuration "key" (drive detection on) authenticated
     * with the servers, driver "abcdefghijkl", set up internally.
     */
    public static void setUpWithServers(Context context) throws Exception {
        GallevoConfiguration configuration = new GallevoConfiguration("key", "driver");
        configuration.setDriveDetectionMode(GallevoDriveDetectionMode.AUTO_ON);
        AuthResult auth = SdkUtils.getAuthenticateSdkResponse(context, configuration, "5f3a9c2e7b1d4086");
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        preferences.setBinarySdkConfig(auth.configBytes);
        preferences.setGallevoConfiguration(configuration);
        preferences.setDriverId("abcdefghijkl");
        preferences.setSdkSetupInternally(true);
    }

    /** A fix taken now, as the location sources hand it to the store (5 m accuracy). */
    public static GPS fixNow(double latitude, double longitude, double speed) {
        return new GPS.Builder().setTimestamp(Clock.now()).setReceivedAtTimestamp(Clock.now())
                .setLatitude(latitude).setLongitude(longitude).setRawSpeed(speed).setEstimatedSpeed(speed)
                .setHorizontalAccuracy(5).build();
    }

    /**
     * The SDK's instance, its store, a trip manager left running and the log records waiting for
     * the log files (stamped with an earlier test's clock) outlive a test: dropped.
     */
    public static void releaseSdk() throws ReflectiveOperationException {
        for (com.gallevo.sdk.utilities.LogLevel channel : com.gallevo.sdk.utilities.LogLevel.values()) {
            synchronized (channel.getListeners()) {
                channel.getListeners().clear();
            }
        }
        GallevoImpl sdk = GallevoImpl.currentInstance();
        if (sdk != null && sdk.getTripManager() != null) {
            sdk.getTripManager().dispose();
        }
        java.lang.reflect.Field instance = GallevoImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataStore.resetInstance();
    }

    /**
     * Runs until the SDK's looper and scheduler have nothing left to do.
     */
    public static void idle() {
        for (int round = 0; round < 3; round++) {
            await(sdkLooperSentinel());
            GallevoImpl sdk = GallevoImpl.currentInstance();
            if (sdk != null) {
                final CountDownLatch scheduled = new CountDownLatch(1);
                sdk.getScheduler().launch(job -> scheduled.countDown());
                await(scheduled);
            }
        }
        await(sdkLooperSentinel());
    }

    /** Runs the SDK until a callback has set the answer, or about thirty seconds pass; the answer, or null. */
    public static Object awaitAnswer(AtomicReference<Object> result) {
        for (int i = 0; i < 600 && result.get() == null; i++) {
            idle();
            if (result.get() == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return result.get();
    }

    private static CountDownLatch sdkLooperSentinel() {
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(BackgroundHandlers.getLooper()).post(latch::countDown);
        return latch;
    }

    private static void await(CountDownLatch latch) {
        try {
            for (int i = 0; i < 3000; i++) {
                ShadowLooper.idleMainLooper();
                startServices();
                if (latch.await(10, TimeUnit.MILLISECONDS)) {
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("The SDK's looper stays busy");
    }

    private static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The data types of the batches that the SDK sent to a queue of the servers' stand-in. */
    public static Set<SdkDataType> uploadedTypes(List<String> queue) throws IOException {
        Set<SdkDataType> types = new HashSet<>();
        for (String message : new ArrayList<>(queue)) {
            BufferTransport transport = new BufferTransport();
            transport.b.write(Base64.getDecoder().decode(message));
            types.add(UploadBatch.ADAPTER.read(new BinaryProtocol(transport)).dataType);
        }
        return types;
    }

    /** An iBeacon advertising in range of the Bluetooth shadow, which hands it to matching scans. */
    public static void advertise(UUID uuid, int major, int minor, int rssi) throws ReflectiveOperationException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ByteBuffer data = ByteBuffer.allocate(30);
        data.put(new byte[] {26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        data.putShort((short) major).putShort((short) minor).put((byte) -59);
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) data.array());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", major % 256, minor % 256)), record, rssi, 0));
    }

    /** The app's notifications while the SDK detects drives: one plain notification. */
    public static class Notifications implements NotificationProvider {
        private NotificationContainer container(Context context) {
            return new NotificationContainer(1, new Notification.Builder(context, "drive").build());
        }
        @Override public NotificationContainer getWaitingForDriveNotificationContainer(Context context) { return container(context); }
        @Override public NotificationContainer getMaybeInDriveNotificationContainer(Context context) { return container(context); }
        @Override public NotificationContainer getInDriveNotificationContainer(Context context) { return container(context); }
    }
}
