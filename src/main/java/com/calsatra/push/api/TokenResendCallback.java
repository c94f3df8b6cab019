/*
 * Maps a token resend result to a (success, message, delay) handler. Success is taken straight
 * from the result. The message starts as the reply's "message" field and, on error, is replaced by
 * a localized or fixed text chosen by HTTP status. Delay starts at 0 and is set from the
 * Retry-After header on HTTP 429. The stored ApiClient supplies the context for the localized
 * strings.
 */
package com.calsatra.push.api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.calsatra.push.R;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.ApiResult;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

final class TokenResendCallback extends Lambda<Unit> implements Function1<ApiResult, Unit> {
    final ApiClient apiClient;
    final Function3<Boolean, String, Integer, Unit> completionHandler;

    @SuppressWarnings("unchecked")
    TokenResendCallback(ApiClient apiClient, Function3<? super Boolean, ? super String, ? super Integer, Unit> completionHandler) {
        super(1);
        this.apiClient = apiClient;
        this.completionHandler = (Function3<Boolean, String, Integer, Unit>) completionHandler;
    }

    public final void handleResult(ApiResult networkResult) {
        String message;
        Integer statusCode;
        String delayStr;
        Boolean success = networkResult.getSuccess();
        JSONObject json = networkResult.getJsonObject();
        if (json == null) {
            message = null;
        } else {
            // optString gives an empty string when the key is missing, so message is null only
            // when the result has no JSON.
            message = json.optString("message");
        }
        Integer delay = 0;
        VolleyError error = networkResult.getError();
        NetworkResponse networkResponse = null;
        if (error != null) {
            networkResponse = error.networkResponse;
        }
        if (error != null) {
            try {
                if (networkResponse == null) {
                    statusCode = null;
                } else {
                    statusCode = Integer.valueOf(networkResponse.statusCode);
                }
                // No status means no response arrived at all; isSslError picks between the SSL
                // text and the no-connection text.
                if (statusCode == null) {
                    message = networkResult.isSslError()
                            ? this.apiClient.getContext().getString(R.string.ssl_connection_issue)
                            : this.apiClient.getContext().getString(R.string.no_internet_connection);
                } else if (statusCode.intValue() == 428) {
                    message = this.apiClient.getContext().getString(R.string.please_try_again);
                } else if (statusCode.intValue() == 429) {
                    // For 429 the message keeps the reply's own text, and a missing header makes
                    // delay null. Example: Retry-After: 30 gives delay 30.
                    Map<String, String> headers = networkResponse.headers;
                    if (headers == null) {
                        delayStr = null;
                    } else {
                        delayStr = headers.get("Retry-After");
                    }
                    // A non-numeric header makes parseInt throw before the assignment, so the
                    // catch below sets the fixed text and delay stays 0.
                    delay = delayStr != null ? Integer.valueOf(Integer.parseInt(delayStr)) : null;
                } else {
                    message = "An error has occurred. Contact support@helpdesk.example";
                }
            } catch (Exception e) {
                // Any exception while handling the status, including a failed string lookup, ends
                // with the fixed support text.
                e.printStackTrace();
                message = "An error has occurred. Contact support@helpdesk.example";
            }
        }
        this.completionHandler.invoke(success, message, delay);
    }

    @Override
    public Unit invoke(ApiResult p1) {
        handleResult(p1);
        return Unit.INSTANCE;
    }
}
