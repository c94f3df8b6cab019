/*
 * Fetches the questions for a template with a GET whose query string is built from the stored
 * tracker id, the device id and, when one is set, the email. QuestionsCallback passes the reply on
 * to the caller's (success, json, flag) handler.
 */
package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONObject;

public final class QuestionsRequests {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }

        public final void fetchQuestions(String templateHash, Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
            ApiClient apiClient = new ApiClient();
            String deviceId = AppUtils.helper.getDeviceId();
            String trackerId = AppUtils.helper.getTrackerId();
            String email = AppUtils.helper.getEmail();
            // Only the template hash and the email go through Uri.encode; the tracker and device
            // ids are inserted as they are. Example: tracker 7, template "a b" and device d1 give
            // ...tracker_id=7&template=a%20b&device_id=d1.
            String apiPath = Endpoint.Questions.getPath() + "tracker_id=" + trackerId + "&template=" + Uri.encode(templateHash) + "&device_id=" + deviceId;
            // An empty email adds no email parameter at all.
            String path = email.length() > 0 ? apiPath + "&email=" + Uri.encode(email) : apiPath;
            // The empty params object is still passed along.
            JSONObject params = new JSONObject();
            apiClient.sendObjectRequest(path, Request.Method.GET, params, new QuestionsCallback(completionHandler));
        }
    }
}
