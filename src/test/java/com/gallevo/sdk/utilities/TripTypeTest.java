package com.gallevo.sdk.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.TravelMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripTypeTest {
  private static TravelMode fastAutoDrive(Context context) {
    Trip trip = new Trip();
    trip.tripStartReason = EventTrigger.GoogleActivity;
    trip.tripTypeV2 = TravelMode.Drive;
    trip.averageSpeed = 45;
    trip.maxSpeed = 60;
    return SdkUtils.resolveTripType(context, trip);
  }

  @Test
  public void aFastAutoDriveIsAVehicleDriveOnlyWhileAVehicleIsConnected() {
    Context context = RuntimeEnvironment.getApplication();
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    preferences.clear();

    assertEquals(TravelMode.HighSpeedVehicle, fastAutoDrive(context));

    preferences.setConnectedBeaconVehicleId("vehicle-beacon");
    assertEquals(TravelMode.Drive, fastAutoDrive(context));

    preferences.setConnectedBeaconVehicleId(null);
    preferences.setConnectedBluetoothStereoVehicleId("vehicle-stereo");
    assertEquals(TravelMode.Drive, fastAutoDrive(context));
  }
}
