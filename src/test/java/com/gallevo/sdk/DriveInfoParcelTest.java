package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drive infos and drive start data reach the app's receiver through parcels; each nested
 * type must read back what it wrote, in step with the others.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveInfoParcelTest {

  @Test
  public void analyzedDriveInfoRoundTripsWithAllNestedParts() {
    AnalyzedDriveInfo info = new AnalyzedDriveInfo();
    info.driveId = "1700000000000";
    info.startTimeMillis = 1700000000000L;
    info.endTimeMillis = 1700000900000L;
    info.driveType = GallevoDriveType.DRIVE;
    info.userMode = GallevoUserMode.DRIVER;
    info.distanceMeters = 12500.5;
    info.averageSpeed = 13.9;
    info.maxSpeed = 31.2;
    info.phonePosition = PhonePosition.MOUNT;
    info.waypoints.add(new Waypoint(new GeoPoint2(37.5, -122.25), 1700000000000L));
    info.waypoints.add(new Waypoint(new GeoPoint2(37.6, -122.3), 1700000600000L));
    info.sessionId = "session";
    GallevoEvent speeding = new GallevoEvent();
    speeding.type = GallevoEventType.SPEEDING;
    speeding.startTime = 1700000100000L;
    speeding.endTime = 1700000160000L;
    speeding.startLocation = new GeoPoint2(37.51, -122.26);
    speeding.endLocation = new GeoPoint2(37.52, -122.27);
    speeding.severity = GallevoEventSeverity.NOT_AVAILABLE;
    speeding.speedingInfo = new GallevoEvent.SpeedingInfo();
    speeding.speedingInfo.speedLimit = 26.8;
    speeding.speedingInfo.maxUserSpeed = 33.5;
    speeding.speedingInfo.userSpeed = 31.0;
    GallevoEvent turn = new GallevoEvent();
    turn.type = GallevoEventType.HARD_TURN;
    turn.severity = GallevoEventSeverity.HIGH;
    turn.turnDirection = GallevoTurnDirection.LEFT;
    info.events.add(speeding);
    info.events.add(turn);
    info.insurancePeriod = InsurancePeriod.Period2;
    info.score.value = 88;
    info.eventRatings.hardBrakeRating = 4;
    info.eventRatings.phoneUseRating = 2;
    info.warnings.add(DriveInfo.DriveWarning.UnexpectedTripDuration);
    info.tags.add(new DriveTag("com.gallevo.sdk.vehicleId", "car-7"));
    info.vehicleType = GallevoVehicleType.CAR;

    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(info, 0);
    parcel.setDataPosition(0);
    DriveInfo read = parcel.readParcelable(DriveInfo.class.getClassLoader());
    parcel.recycle();

    assertSame(AnalyzedDriveInfo.class, read.getClass());
    assertEquals(info, read);
    GallevoEvent.SpeedingInfo speedingInfo = read.events.get(0).speedingInfo;
    assertEquals(26.8, speedingInfo.speedLimit, 0);
    assertEquals(33.5, speedingInfo.maxUserSpeed, 0);
    assertEquals(31.0, speedingInfo.userSpeed, 0);
  }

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
