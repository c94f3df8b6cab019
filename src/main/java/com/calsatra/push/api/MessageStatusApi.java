package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * API implementation to batch sync message status
 */
public final class MessageStatusApi {
    public static final Companion Companion = new Companion(null);
    private static final AppPrefs preferences = AppPrefs.getInstance();

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Sends a payload to report status of a batch of messages
         *
         * @param msgIds  Message IDs
         * @param status  Message status
         * @param completionHandler  Called with the success flag, the message IDs and whether the server answered 422
         */
        public void sendMessageStatus(List<Integer> msgIds, int status, Function3<? super Boolean, ? super List<Integer>, ? super Boolean, Unit> completionHandler) {
            try {
                final ApiClient api = new ApiClient();
                JSONArray ja = new JSONArray();
                JSONObject payload = new JSONObject();
                String url = Endpoint.AcknowledgeMessages.getPath();

                // Copies the IDs into a JSON array in list order, so an empty list sends an empty
                // array. A null element throws NullPointerException on unboxing.
                int lastIndexId = msgIds.size() - 1;
                for (int i = 0; i <= lastIndexId; i++) {
                    int id = msgIds.get(i);
                    ja.put(id);
                }
                AppUtils.Helper helper = AppUtils.helper;
                String email = helper.getEmail();

                // Email is included only when non-empty.
                if (email.length() > 0) {
                    payload.put("email", helper.getEmail());
                }
                // Here the tracker ID goes in the body under "imei" rather than in the URL.
                payload.put("imei", helper.getTrackerId());
                payload.put("msg_id", ja);
                payload.put("msg_status", status);
                payload.put("device_id", helper.getDeviceId());

                // The same msgIds list is handed to the callback so the handler knows which batch
                // the result belongs to.
                api.sendObjectRequest(url, Request.Method.PUT, payload, new MessageStatusCallback(completionHandler, msgIds));
            } catch (Throwable thrown) {
                // Errors raised while building the payload reach the caller unchanged, and then no
                // request is sent.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows checked exceptions such as JSONException without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
