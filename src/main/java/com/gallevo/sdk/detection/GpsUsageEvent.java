/*
 * Carries one GPS usage record (its kind, time, detail text and count) and sends it within the
 * app. broadcast builds a new event, puts it as a Parcelable extra under the key gps_usage_event
 * on an Intent with that same action, and hands it to LocalBroadcaster. writeToParcel and the
 * private Parcel constructor must use the same field order, or CREATOR cannot rebuild the event.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class GpsUsageEvent implements Parcelable {
  private UsageType usageType;
  private long timestamp;
  private String detail;
  private int count;

  private GpsUsageEvent(Parcel in) {
    // The usage type travels as its enum name and comes back through valueOf. Renaming a UsageType
    // constant therefore breaks any parcel written with the old name.
    usageType = UsageType.valueOf(in.readString());
    timestamp = in.readLong();
    detail = in.readString();
    count = in.readInt();
  }

  public GpsUsageEvent(UsageType usageType, long timestamp, String detail, int count) {
    this.usageType = usageType;
    this.timestamp = timestamp;
    this.detail = detail;
    this.count = count;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns the constant's name, not the enum itself.
   */
  public String getUsageType() {
    return usageType.name();
  }

  public int getCount() {
    return count;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getDetail() {
    return detail;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(usageType == null ? null : usageType.name());
    dest.writeLong(timestamp);
    dest.writeString(detail);
    dest.writeInt(count);
  }

  @SuppressWarnings("rawtypes")
  public static final Creator<GpsUsageEvent> CREATOR = new Creator() {
    @Override
    public Object createFromParcel(Parcel source) {
      return new GpsUsageEvent(source);
    }

    @Override
    public Object[] newArray(int size) {
      return new GpsUsageEvent[size];
    }
  };

  public static void broadcast(
      Context context,
      UsageType usageType,
      long timestamp,
      String detail,
      int count) {
    LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);
    GpsUsageEvent event = new GpsUsageEvent(usageType, timestamp, detail, count);
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("gps_usage_event");
    broadcastIntent.putExtra("gps_usage_event", event);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  public enum UsageType {
    afterTripEnd,
    inTrip,
    falseInDetection
  }
}
