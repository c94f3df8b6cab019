/*
 * Lists the push command kinds and gives each the fixed lowercase string that toString returns,
 * which is how a command is matched to its text form.
 */
package com.calsatra.push;

import kotlin.NoWhenBranchMatchedException;

/**
 * This enumeration specifies the action that should be taken upon receiving a push command from
 * the server. Each command maps to its {String} equivalent through toString().
 */
public enum CommandType {
    Message,
    PollGPS,
    PollAsset,
    PollGeofence,
    DeleteGeofence,
    PollSettings,
    SetSettings,
    PanicReset,
    UrlCommand,
    Tier,
    Deactivated,
    SmsFallbackReset,
    SetFeatures;

    @Override
    public String toString() {
        // Each of the thirteen constants has its own case, so the default throw is only reached if
        // a constant is added without a case here.
        switch (this) {
            case Message:
                return "message";
            case PollGPS:
                return "poll_gps";
            case PollAsset:
                return "poll_asset";
            case PollGeofence:
                return "poll_geofence";
            // DeleteGeofence returns poll_delete, a string not formed from the constant's name.
            case DeleteGeofence:
                return "poll_delete";
            case PollSettings:
                return "poll_settings";
            case SetSettings:
                return "set_settings";
            case PanicReset:
                return "panic_reset";
            case UrlCommand:
                return "url_command";
            case Tier:
                return "tier";
            case Deactivated:
                return "deactivated";
            case SmsFallbackReset:
                // This string reorders the words of the constant name.
                return "reset_sms_fallback_number";
            case SetFeatures:
                return "set_features";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
