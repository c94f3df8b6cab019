package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drive start data reaches the app's receiver in a broadcast, which Android parcels on the
 * way (Robolectric hands the intent over as it is).
 */
@RunWith(RobolectricTestRunner.class)
public class DriveStartParcelTest {

  @Test
  public void driveStartDataTravelsInTheCallbackIntent() {
    DriveStartData start = new DriveStartData();
    start.driveId = "1700000000000";
    start.startTimeMillis = 1700000000000L;
    start.startLocation = new GeoPoint2(48.1, 11.6);
    Intent intent = new Intent("com.gallevo.sdk.drive_start").putExtra("data", start);

    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent received = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    received.setExtrasClassLoader(DriveStartData.class.getClassLoader());

    DriveStartData read = received.getParcelableExtra("data");
    assertEquals(1700000000000L, Long.parseLong(read.driveId));
    assertEquals(start.startTimeMillis, read.startTimeMillis);
    assertEquals(start.startLocation, read.startLocation);
  }
}
