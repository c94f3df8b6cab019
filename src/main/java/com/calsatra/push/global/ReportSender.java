/*
 * Builds JSON location and message reports, stores each in the database as pending, and pushes
 * pending reports to SyncManager. storeReport saves the row, then calls retryPendingReports for
 * every method except "sms". retryPendingReports does nothing while SyncManager already has a
 * request in flight. Otherwise it reads the database's pending payload, which has a "poll" and a
 * "report" section, sends each poll report as its own request and all other reports in one
 * request.
 */
package com.calsatra.push.global;

import android.location.Location;

import com.calsatra.push.Smart24;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportSender {
    private static final String TAG = ReportSender.class.getSimpleName();

    // The field keeps the name Kotlin callers reach it by; its class has its own name, so that
    // ReportSender.Companion names the field from Kotlin too.
    public static final Reports Companion = new Reports(null);

    public static final String getTag() {
        return TAG;
    }

    public static final class Reports {

        private Reports() {
        }

        public Reports(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Reports stored with method "sms" stay pending and are not pushed now.
         */
        private void storeReport(int id, int msgId, String method, String json, String reportType, int timestamp, String status) {
            Smart24.getDatabase().saveReport(id, msgId, method, json, reportType, timestamp, status);
            if (!Intrinsics.areEqual(method, "sms")) {
                retryPendingReports();
            }
        }

        /**
         * Location and reportType must be non-null; message and properties may be null and are
         * then left out of the payload. Altitude and heading are cut to whole numbers.
         */
        public final void sendLocationReport(Location location, String reportType, /** Nullable **/ JSONObject message, /** Nullable **/ JSONObject properties) {

            Intrinsics.checkNotNullParameter(location, "location");
            Intrinsics.checkNotNullParameter(reportType, "reportType");

            long currentTime = AppUtils.helper.getServerTimeSeconds();

            // The same id is the payload's "id" and the database key, so a sync result can be
            // matched to its row.
            int reportId = AppUtils2.getAndIncrementId();
            JSONObject payloadJson = new JSONObject();
            String checkInReportType = null;

            try {
                payloadJson.put("latitude", location.getLatitude());
                payloadJson.put("longitude", location.getLongitude());
                payloadJson.put("altitude", (int) location.getAltitude());
                payloadJson.put("accuracy", location.getAccuracy());
                // Meters per second times 1.9438444 gives knots, cut to an int: 10 m/s becomes 19.
                payloadJson.put("speed", (int) (location.getSpeed() * 1.9438444));
                payloadJson.put("heading", (int) location.getBearing());

                payloadJson.put("id", reportId);

                payloadJson.put("emergency", Smart24.isEmergencyActive());
                payloadJson.put("report_type", reportType);

                payloadJson.put("battery_level", AppUtils2.getBatteryPercent());
                payloadJson.put("timestamp", currentTime);

                if(message != null) {
                    payloadJson.put("message", message);

                    // A check-in with a message is stored as "checkin_message", while the
                    // payload's own report_type stays "checkin".
                    if(Intrinsics.areEqual(reportType, "checkin")) {
                        checkInReportType = "checkin_message";
                    }
                }

                if(properties != null) {
                    payloadJson.put("properties", properties);
                }

            }
            catch (JSONException e) {
                // On a JSON error the report is still stored with the fields put before the
                // failure.
                e.printStackTrace();
            }

            String payloadAsString = payloadJson.toString();

            // The timestamp is stored as int seconds. msg_id gets 0: only messages from the
            // server have one.
            storeReport(reportId, 0, "d2p", payloadAsString, checkInReportType != null ? checkInReportType : reportType, (int) currentTime, "pending");

        }

        /**
         * Either section missing throws JSONException, which is only printed. A missing "poll"
         * section therefore also stops the "report" section from being sent.
         */
        public final void retryPendingReports() {
            if (SyncManager.INSTANCE.getReportsPending()) {
                AppUtils2.logDebug(ReportSender.getTag(), "retrySendingPendingReports fails because there's an existing request currently in process.");
            } else {
                AppUtils2.logDebug(ReportSender.getTag(), "retrySendingPendingReports");
                JSONObject pendingReports = Smart24.getDatabase().getPendingSyncPayload();
                if (pendingReports.length() > 0) {
                    try {
                        if (pendingReports.getJSONObject("poll").getJSONArray("payload").length() > 0) {
                            int pollPayloadLength = pendingReports.getJSONObject("poll").getJSONArray("payload").length();
                            if (pollPayloadLength > 0) {
                                // Each pending poll report is sent as its own request.
                                int index = 0;
                                // Walks index 0 to n-1 and wraps each poll's id and payload in
                                // one-element arrays. Three pending polls make three requests.
                                while (true) {
                                    int i = index + 1;
                                    JSONObject singlePollReport = new JSONObject();
                                    JSONArray idArray = new JSONArray();
                                    JSONArray payloadArray = new JSONArray();
                                    idArray.put(pendingReports.getJSONObject("poll").getJSONArray("ids").get(index));
                                    payloadArray.put(pendingReports.getJSONObject("poll").getJSONArray("payload").get(index));
                                    singlePollReport.put("ids", idArray);
                                    singlePollReport.put("payload", payloadArray);
                                    // Each poll request asks for the last report time to be
                                    // updated and no message reload.
                                    SyncManager.INSTANCE.sendReports(singlePollReport, true, false);
                                    if (i >= pollPayloadLength) {
                                        break;
                                    }
                                    index = i;
                                }
                            }
                        }
                        if (pendingReports.getJSONObject("report").getJSONArray("payload").length() > 0) {
                            SyncManager instance = SyncManager.INSTANCE;
                            JSONObject reportJson = pendingReports.getJSONObject("report");
                            Intrinsics.checkNotNullExpressionValue(reportJson, "pendingReports.getJSONObject(\"report\")");
                            // The grouped request takes both flags from the pending payload
                            // itself.
                            instance.sendReports(reportJson, pendingReports.getBoolean("update_last_report_time"), pendingReports.getBoolean("reload_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * A cannedId of -1 leaves "canned_id" out. Null is put as null, which org.json treats as
         * removing the key, so it is left out too. Any other id, such as 3, gives "canned_id":3.
         * The null test comes first so -1 is never compared with a null Integer.
         */
        public final void sendMessageReport(String message, Integer cannedId, String type) {

            Intrinsics.checkNotNullParameter(message, "message");

            long currentTime = AppUtils.helper.getServerTimeSeconds();
            int reportId = AppUtils2.getAndIncrementId();
            JSONObject payloadJson = new JSONObject();

            try {
                payloadJson.put("id", reportId);
                payloadJson.put("emergency", Smart24.isEmergencyActive());
                payloadJson.put("report_type", "message");

                payloadJson.put("battery_level", AppUtils2.getBatteryPercent());
                payloadJson.put("timestamp", currentTime);

                JSONObject jsonMessage = new JSONObject();
                if (cannedId == null || cannedId != -1) {
                    jsonMessage.put("canned_id", cannedId);
                }
                jsonMessage.put("message", message);

                payloadJson.put("message", jsonMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null type becomes "d2p"; the type is stored as the method, so "sms" keeps the
            // report from being pushed now.
            if (type == null) {
                type = "d2p";
            }

            String payload = payloadJson.toString();

            storeReport(reportId, 0, type, payload, "message", (int) currentTime, "pending");
        }

    }
}
