/*
 * Kinds of report with the strings sent for them; toString maps each constant, such as MessageSMS
 * to "message-sms". Every constant has a case, so the closing throw is not reached.
 */
package com.calsatra.push.global;

import kotlin.NoWhenBranchMatchedException;

public enum ReportType {
	
	Checkin,
	Poll,
	PollAsset,
	PollGeofence,
	Message,
	MessageSMS,
	Tracking,
	EmergencyReset,
	Collision;
	
	@Override
	public String toString() {
		switch(this) {
		case Checkin: return "checkin";
		case Poll: return "poll";
		case PollAsset: return "poll_asset";
		case PollGeofence: return "poll_geofence";
		case Message: return "message";
		case MessageSMS: return "message-sms";
		case Tracking: return "tracking";
		case  EmergencyReset: return "emergency_reset";
		case Collision:
			return "collision";
		}

		throw new NoWhenBranchMatchedException();
	}
}
