/*
 * Maps the SMS verification result to a (success, json, flag) handler. Success passes the result's
 * JSON; an HTTP 428 passes the parsed error body instead; any other failure passes null json, with
 * the flag set only for HTTP 422. A JSONException from parsing is caught and still reaches the
 * handler as a plain failure.
 */
package com.calsatra.push.api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.calsatra.push.sync.ApiResult;

import java.nio.charset.Charset;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

final class SmsVerificationCallback extends Lambda<Unit> implements Function1<ApiResult, Unit> {
    final Function3<Boolean, JSONObject, Boolean, Unit> completionHandler;

    @SuppressWarnings("unchecked")
    SmsVerificationCallback(Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
        super(1);
        this.completionHandler = (Function3<Boolean, JSONObject, Boolean, Unit>) completionHandler;
    }

    public final void handleResult(ApiResult networkResult) {
        try {
            VolleyError error = networkResult.getError();
            JSONObject json = networkResult.getJsonObject();
            Integer statusCode = null;
            if (error != null && error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
            }
            if (error == null) {
                this.completionHandler.invoke(Boolean.TRUE, json, Boolean.FALSE);
                return;
            }
            // statusCode is non-null only when error.networkResponse is, so inside this branch the
            // response and its headers are present.
            if (statusCode != null && statusCode.intValue() == 428) {
                // The error body is passed on as JSON, decoded with the charset the response declares.
                NetworkResponse networkResponse = error.networkResponse;
                byte[] bytes = networkResponse == null ? null : networkResponse.data;
                // Volley's parseCharset falls back to ISO-8859-1 when the Content-Type header
                // names no charset.
                Charset charset = Charset.forName(HttpHeaderParser.parseCharset(networkResponse != null ? networkResponse.headers : null));
                String data = new String(bytes == null ? new byte[0] : bytes, charset);
                // An empty or non-JSON body throws JSONException; the handler then gets null
                // json.
                JSONObject requestJson = new JSONObject(data);
                this.completionHandler.invoke(Boolean.FALSE, requestJson, Boolean.FALSE);
                return;
            }
            // The result's own JSON is dropped here; a failure with no network response gives
            // (false, null, false).
            this.completionHandler.invoke(Boolean.FALSE, null, Boolean.valueOf(statusCode != null && statusCode.intValue() == 422));
        } catch (JSONException e) {
            // Catches a failed parse of the 428 body and turns it into a plain failure, without
            // the 422 flag.
            this.completionHandler.invoke(Boolean.FALSE, null, Boolean.FALSE);
        }
    }

    @Override
    public Unit invoke(ApiResult p1) {
        handleResult(p1);
        return Unit.INSTANCE;
    }
}
