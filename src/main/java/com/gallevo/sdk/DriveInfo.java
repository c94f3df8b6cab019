package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * DriveInfo is a parcelable summary of a drive.
 */
public class DriveInfo implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<DriveInfo> CREATOR = new Creator<DriveInfo>() {
    @Override
    public DriveInfo createFromParcel(Parcel in) {
      return new DriveInfo(in);
    }

    @Override
    public DriveInfo[] newArray(int size) {
      return new DriveInfo[size];
    }
  };
  /**
   * driveId contains the ID of the drive.
   */
  public String driveId;
  /**
   * startTime of the drive
   */
  public long startTimeMillis;
  /**
   * endTime of the drive
   */
  public long endTimeMillis;
  /**
   * <code>GallevoDriveType</code> contains the detected type of the drive.
   */
  public GallevoDriveType driveType;
  /**
   * user mode of the drive
   */
  public GallevoUserMode userMode;
  /**
   * distanceMeters is the distance driven in meters
   */
  public double distanceMeters = 0;
  /**
   * averageSpeed contains the average speed of the drive
   */
  public double averageSpeed = -1;
  /**
   * maxSpeed contains the maximum speed reached in the drive
   */
  public double maxSpeed = -1;
  /**
   * The position of the phone during the drive
   */
  public PhonePosition phonePosition = PhonePosition.UNKNOWN;
  /**
   * waypoints contains the points of the drive
   */
  public ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
  /**
   * tracking id of the drive
   */
  public String trackingId;
  /**
   * sessionId contains the session id
   */
  public String sessionId;
  /**
   * events contains the events of the drive.
   */
  public ArrayList<GallevoEvent> events = new ArrayList<GallevoEvent>();
  /**
   * insurancePeriod that this drive is under.
   */
  public InsurancePeriod insurancePeriod;
  /**
   * score contains the scores of the drive.
   */
  public DriveScore score = new DriveScore();
  /**
   * Contains the event ratings of the drive
   */
  public EventRatings eventRatings = new EventRatings();
  /**
   * warnings contains the warnings about the drive
   */
  public ArrayList<DriveWarning> warnings = new ArrayList<DriveWarning>();
  /**
   * tags contains the tags associated with the drive
   *
   * @see DriveTag
   */
  public ArrayList<DriveTag> tags = new ArrayList<DriveTag>();
  /**
   * vehicleType contains the vehicle type of the drive, if any
   */
  public GallevoVehicleType vehicleType;

  public DriveInfo() {
    // field constructor; no operations needed
  }

  /**
   * Reads must follow writeToParcel field for field. Waypoints come after sessionId in the parcel
   * even though they are declared before trackingId. Any change to one side must be made to the
   * other.
   */
  protected DriveInfo(Parcel in) {
    driveId = in.readString();
    startTimeMillis = in.readLong();
    endTimeMillis = in.readLong();
    // driveType and phonePosition go through valueOf with no null check, and writeToParcel calls
    // name() on them. Both must therefore be non-null before parceling.
    driveType = GallevoDriveType.valueOf(in.readString());
    String rawUserMode = in.readString();
    // userMode, insurancePeriod and vehicleType are optional. A null is written as a null string
    // and read back as null.
    userMode = rawUserMode != null ? GallevoUserMode.valueOf(rawUserMode) : null;
    distanceMeters = in.readDouble();
    averageSpeed = in.readDouble();
    maxSpeed = in.readDouble();
    phonePosition = PhonePosition.valueOf(in.readString());
    trackingId = in.readString();
    sessionId = in.readString();
    // readTypedList fills an existing list. The field initialisers run before this body, so the
    // lists are already non-null here.
    in.readTypedList(waypoints, Waypoint.CREATOR);
    in.readTypedList(events, GallevoEvent.CREATOR);
    // These replace the default instances. A null written for score or eventRatings comes back
    // null, yet equals and hashCode dereference both, so they must be non-null.
    score = in.readParcelable(DriveScore.class.getClassLoader());
    String insurancePeriodName = in.readString();
    insurancePeriod =
      insurancePeriodName != null ? InsurancePeriod.valueOf(insurancePeriodName) : null;
    eventRatings = in.readParcelable(EventRatings.class.getClassLoader());
    in.readTypedList(warnings, DriveWarning.CREATOR);
    in.readTypedList(tags, DriveTag.CREATOR);
    String rawVehicleType = in.readString();
    vehicleType = rawVehicleType != null ? GallevoVehicleType.valueOf(rawVehicleType) : null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes keeps an instance of a subclass, possible through the protected
    // constructor, from equalling a plain DriveInfo.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DriveInfo driveInfo = (DriveInfo) o;

    if (startTimeMillis != driveInfo.startTimeMillis) {
      return false;
    }
    if (endTimeMillis != driveInfo.endTimeMillis) {
      return false;
    }
    // Double.compare is used so NaN equals NaN and 0.0 differs from -0.0, matching
    // doubleToLongBits in hashCode.
    if (Double.compare(driveInfo.distanceMeters, distanceMeters) != 0) {
      return false;
    }
    if (Double.compare(driveInfo.averageSpeed, averageSpeed) != 0) {
      return false;
    }
    if (Double.compare(driveInfo.maxSpeed, maxSpeed) != 0) {
      return false;
    }
    // driveId must be non-null for equals and hashCode.
    if (!driveId.equals(driveInfo.driveId)) {
      return false;
    }
    if (driveType != driveInfo.driveType) {
      return false;
    }
    if (userMode != driveInfo.userMode) {
      return false;
    }
    if (phonePosition != driveInfo.phonePosition) {
      return false;
    }
    if (!waypoints.equals(driveInfo.waypoints)) {
      return false;
    }
    if (trackingId != null ?
      !trackingId.equals(driveInfo.trackingId) : driveInfo.trackingId != null) {
      return false;
    }
    if (sessionId != null ?
      !sessionId.equals(driveInfo.sessionId) : driveInfo.sessionId != null) {
      return false;
    }
    if (insurancePeriod != driveInfo.insurancePeriod) {
      return false;
    }
    if (!events.equals(driveInfo.events)) {
      return false;
    }
    if (!score.equals(driveInfo.score)) {
      return false;
    }
    if (!eventRatings.equals(driveInfo.eventRatings)) {
      return false;
    }
    if (!warnings.equals(driveInfo.warnings)) {
      return false;
    }
    if (!tags.equals(driveInfo.tags)) {
      return false;
    }
    return vehicleType == driveInfo.vehicleType;
  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    result = driveId.hashCode();
    result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
    result = 31 * result + (int) (endTimeMillis ^ (endTimeMillis >>> 32));
    result = 31 * result + driveType.hashCode();
    result = 31 * result + (userMode != null ? userMode.hashCode() : 0);
    // Folds each double's 64-bit pattern into 32 bits. The default averageSpeed of -1.0 is
    // 0xBFF0000000000000 and contributes 0xBFF00000.
    temp = Double.doubleToLongBits(distanceMeters);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(averageSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(maxSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + phonePosition.hashCode();
    result = 31 * result + waypoints.hashCode();
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    result = 31 * result + events.hashCode();
    result = 31 * result + score.hashCode();
    result = 31 * result + eventRatings.hashCode();
    result = 31 * result + warnings.hashCode();
    result = 31 * result + tags.hashCode();
    result = 31 * result + (vehicleType != null ? vehicleType.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Waypoints, events and tags are printed as counts, and score only as its value.
    return "DriveInfo{"
      + "driveId='" + driveId + '\''
      + ", startTimeMillis=" + startTimeMillis
      + ", endTimeMillis=" + endTimeMillis
      + ", driveType=" + driveType
      + ", vehicleType=" + vehicleType
      + ", userMode=" + userMode
      + ", distanceMeters=" + distanceMeters
      + ", averageSpeed=" + averageSpeed
      + ", maxSpeed=" + maxSpeed
      + ", waypoints=" + waypoints.size()
      + ", trackingId='" + trackingId + '\''
      + ", sessionId='" + sessionId + '\''
      + ", events=" + events.size()
      + ", insurancePeriod=" + insurancePeriod
      + ", score=" + score.value
      + ", event ratings=" + eventRatings.toString()
      + ", warnings=" + warnings.toString()
      + ", tags=" + tags.size()
      + '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(driveId);
    dest.writeLong(startTimeMillis);
    dest.writeLong(endTimeMillis);
    dest.writeString(driveType.name());
    dest.writeString(userMode != null ? userMode.name() : null);
    dest.writeDouble(distanceMeters);
    dest.writeDouble(averageSpeed);
    dest.writeDouble(maxSpeed);
    dest.writeString(phonePosition.name());
    dest.writeString(trackingId);
    dest.writeString(sessionId);
    dest.writeTypedList(waypoints);
    dest.writeTypedList(events);
    // writeParcelable also stores the class name. The read side resolves it with the DriveScore
    // and EventRatings class loaders.
    dest.writeParcelable(score, flags);
    dest.writeString(insurancePeriod != null ? insurancePeriod.name() : null);
    dest.writeParcelable(eventRatings, flags);
    dest.writeTypedList(warnings);
    dest.writeTypedList(tags);
    dest.writeString(vehicleType != null ? vehicleType.name() : null);
  }

  /**
   * Warnings that may be attached to a drive.
   */
  public enum DriveWarning implements Parcelable {
    /**
     * The trip duration was unexpected.
     */
    UnexpectedTripDuration;

    /**
     * Android OS specific parcelable, used to send data to Android services and activities
     */
    public static final Creator<DriveWarning> CREATOR = new Creator<DriveWarning>() {
      @Override
      public DriveWarning createFromParcel(Parcel source) {
        return DriveWarning.valueOf(source.readString());
      }

      @Override
      public DriveWarning[] newArray(int size) {
        return new DriveWarning[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(name());
    }
  }
}
