/*
 * Holds one entry of an activity history: an ActivityType, a timestamp in seconds since the epoch,
 * and optional remarks. getIconRes sorts each type into one of three drawables. getMessage turns
 * the type into a localized string read through the application context, and it uses remarks only
 * for status updates. equals and hashCode compare all three fields. isSameDay compares the
 * calendar day of two entries in the device's default time zone.
 */
package com.calsatra.push.inspection;

import android.content.Context;

import com.calsatra.push.R;
import com.calsatra.push.Smart24;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityLog {

    /**
     * Both getIconRes and getMessage switch over these constants with a case for each one. A new
     * constant needs a case in both methods, or they throw NoWhenBranchMatchedException for it.
     */
    public enum ActivityType {
        SL_RECEIVED,//CREATE
        SL_ACKEDINSIDE,//ACK INSIDE
        SL_ACKEDOUTSIDE,//ACK OUTSIDE
        SL_ENTER,
        SL_EXIT,
        SL_STATUS_UPDATE,//UPDATE
        POLL_SETTING_RECEIVED,
        POLL_SETTING_SENT,
        SET_SETTING_RECEIVED,
        EMERGENCY_STARTED,
        EMERGENCY_RECEIVED_BY_SERVER,//info received from server
        EMERGENCY_RESET,
        EMERGENCY_DISABLED,//disable emergency manually
        EMERGENCY_SHAKE,
        CHECK_IN,
        CHECK_IN_RECEIVED_BY_SERVER,
        TRACKING_ON,
        TRACKING_OFF,
        COLLISION_DETECTED,
        COLLISION_AUTO_SENT,
        COLLISION_MANUAL_SENT,
        COLLISION_CANCELLED,
        COLLISION_RECEIVED_BY_SERVER,
        COLLISION_FAILED_TO_SEND,
        POLL_GPS_RECEIVED,
        POLL_GPS_SENT,
        POLL_GPS_DENIED,
    }
    private final ActivityType type;
    /**
     * Stored as an int count of seconds, not milliseconds; isSameDay scales it by 1000 before
     * building a Date.
     */
    private final int timestamp;
    /**
     * May be null, since equals, hashCode and toString all accept null; getMessage reads it only
     * for SL_STATUS_UPDATE.
     */
    private final String remarks;

    public ActivityLog(ActivityType type, int timestamp, String remarks) {
        this.type = type;
        this.timestamp = timestamp;
        this.remarks = remarks;
    }

    /**
     * Every constant maps to exactly one of three drawables, so the throw after the switch runs
     * only for a constant that has no case here.
     */
    public final int getIconRes(){
        switch (type) {
            case SL_RECEIVED:
            case POLL_GPS_RECEIVED:
            case POLL_SETTING_RECEIVED:
            case SET_SETTING_RECEIVED:
            case EMERGENCY_RECEIVED_BY_SERVER:
            case EMERGENCY_RESET:
            case CHECK_IN_RECEIVED_BY_SERVER:
            case COLLISION_RECEIVED_BY_SERVER:
                return R.drawable.ic_monitoring_team;
            case SL_ENTER:
            case SL_ACKEDOUTSIDE:
            case SL_EXIT:
            case SL_ACKEDINSIDE:
            case POLL_GPS_DENIED:
            case POLL_GPS_SENT:
            case POLL_SETTING_SENT:
            case COLLISION_AUTO_SENT:
            case COLLISION_DETECTED:
            case COLLISION_FAILED_TO_SEND:
                return R.drawable.ic_local_event;
            case SL_STATUS_UPDATE:
            case COLLISION_CANCELLED:
            case COLLISION_MANUAL_SENT:
            case EMERGENCY_DISABLED:
            case EMERGENCY_STARTED:
            case EMERGENCY_SHAKE:
            case TRACKING_OFF:
            case TRACKING_ON:
            case CHECK_IN:
                return R.drawable.ic_user_event;
        }
        throw new NoWhenBranchMatchedException();
    }

    public final String getRemarks() {
        return remarks;
    }

    public final int getTimestamp() {
        return timestamp;
    }

    /**
     * Strings come from the Context returned by Smart24.getAppContext(), so callers pass no
     * Context of their own. The text therefore follows that context's locale at the moment of the
     * call.
     */
    public final String getMessage() {
        Context context = Smart24.getAppContext();
        String message;

        switch (type) {
            case SL_RECEIVED:
                message = context.getString(R.string.log_sl_creation);
                break;
            case SL_ACKEDINSIDE:
                message = context.getString(R.string.searchlight_inside);
                break;
            case SL_ACKEDOUTSIDE:
                message = context.getString(R.string.log_sl_ack_outside);
                break;
            case SL_ENTER:
                message = context.getString(R.string.searchlight_entry);
                break;
            case SL_EXIT:
                message = context.getString(R.string.searchlight_exit);
                break;
            case SL_STATUS_UPDATE:
            {
                String format = context.getString(R.string.log_sl_status_update);
                // remarks is wrapped in a one-element array to fill the format's varargs. For
                // example, a format "Status: %s" with remarks "Safe" gives "Status: Safe", and
                // with null remarks it gives "Status: null".
                message = String.format(format, Arrays.copyOf(new Object[]{remarks}, 1));
                break;
            }
            case POLL_SETTING_RECEIVED:
                message = context.getString(R.string.log_receive_poll_settings);
                break;
            case POLL_SETTING_SENT:
                message = context.getString(R.string.settings_sent_to_moni_team);
                break;
            case SET_SETTING_RECEIVED:
                message = context.getString(R.string.settings_updated);
                break;
            case EMERGENCY_STARTED:
                message = context.getString(R.string.log_start_emergency);
                break;
            case EMERGENCY_RECEIVED_BY_SERVER:
                message = context.getString(R.string.log_server_received_emergency);
                break;
            case EMERGENCY_RESET:
                message = context.getString(R.string.moni_team_disabled_emergency);
                break;
            case EMERGENCY_DISABLED:
                message = context.getString(R.string.log_disable_emergency);
                break;
            case EMERGENCY_SHAKE:
                message = context.getString(R.string.log_emergency_shake);
                break;
            case CHECK_IN:
                message = context.getString(R.string.log_checkin);
                break;
            case CHECK_IN_RECEIVED_BY_SERVER:
                message = context.getString(R.string.log_check_in_successful);
                break;
            case TRACKING_ON:
                message = context.getString(R.string.log_tracking_on);
                break;
            case TRACKING_OFF:
                message = context.getString(R.string.log_tracking_off);
                break;
            case COLLISION_DETECTED:
                message = context.getString(R.string.log_collision_detected);
                break;
            case COLLISION_AUTO_SENT:
                message = context.getString(R.string.log_device_sent_collision);
                break;
            case COLLISION_MANUAL_SENT:
                message = context.getString(R.string.log_user_sent_collision);
                break;
            case COLLISION_CANCELLED:
                message = context.getString(R.string.collision_cancelled);
                break;
            case COLLISION_RECEIVED_BY_SERVER:
                message = context.getString(R.string.collision_sent);
                break;
            case POLL_GPS_RECEIVED:
                message = context.getString(R.string.log_receive_poll_gps);
                break;
            case POLL_GPS_SENT:
                message = context.getString(R.string.your_current_location_was_sent_to_moni_team);
                break;
            case POLL_GPS_DENIED:
                message = context.getString(R.string.cannot_sent_location_poll_off);
                break;
            case COLLISION_FAILED_TO_SEND:
                message = context.getString(R.string.log_collision_send_failed);
                break;
            // Reached only by a constant missing from the cases above.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return message;

    }

    public final ActivityType getType() {
        return this.type;
    }

    /**
     * Two entries are equal only when type, timestamp and remarks all match; areEqual treats two
     * null remarks as equal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ActivityLog)) {
            return false;
        } else {
            ActivityLog that = (ActivityLog) other;
            if (this.type != that.type) {
                return false;
            } else if (this.timestamp != that.timestamp) {
                return false;
            } else {
                return Intrinsics.areEqual(this.remarks, that.remarks);
            }
        }
    }

    /**
     * Both timestamps are converted from seconds to milliseconds. The 1000L literal makes the
     * product a long, so large int values do not overflow. The method then compares year and day
     * of year in the default time zone. Example: 86399 and 86400 are one second apart, but in UTC
     * they fall on 1 and 2 January 1970, so the result is false. In a zone west of UTC both fall
     * on 1 January, so it is true.
     */
    public final boolean isSameDay(ActivityLog activity) {
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        Date date1 = new Date(timestamp * 1000L);
        Date date2 = new Date(activity.timestamp * 1000L);
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public String toString() {
        return "ActivityLog(type=" + this.type + ", timestamp=" + this.timestamp + ", remarks=" + this.remarks + ')';
    }

    /**
     * Folds the fields in the same order equals checks them, with multiplier 31. Null remarks add
     * 0, but type must be non-null or this throws NullPointerException.
     */
    public int hashCode() {
        int result = this.type.hashCode();
        result = result * 31 + this.timestamp;
        result = result * 31 + (this.remarks == null ? 0 : this.remarks.hashCode());
        return result;
    }
}
