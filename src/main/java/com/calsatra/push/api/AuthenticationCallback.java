/*
 * Maps an ApiResult from the authentication PUT onto three handler arguments: the response's
 * "data" object, the result's own success flag, and whether the error carried HTTP status 428 or
 * 422. Unlike the other callbacks here, success comes from getSuccess rather than from the absence
 * of an error. Checked exceptions are rethrown unchecked, so they surface to whoever invoked this
 * callback.
 */
package com.calsatra.push.api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.calsatra.push.sync.ApiResult;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class AuthenticationCallback extends Lambda implements Function1 {
    final Function3<JSONObject, Boolean, Boolean, Unit> completionHandler;

    AuthenticationCallback(Function3<? super JSONObject, ? super Boolean, ? super Boolean, Unit> completionHandler) {
        super(1);
        this.completionHandler = (Function3<JSONObject, Boolean, Boolean, Unit>) completionHandler;
    }

    public final void invoke(ApiResult networkResult) {
        try {
            VolleyError error = networkResult.getError();
            Integer statusCode = null;

            // The status is read only when the error carries a network response. A 428 or 422
            // makes the third argument true, while 500 or an error with no response makes it
            // false.
            if (error != null) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    statusCode = response.statusCode;
                }
            }
            JSONObject jsonObject = networkResult.getJsonObject();
            // getJSONObject throws JSONException when the body has no "data" object, and the catch
            // rethrows it instead of calling the handler.
            completionHandler.invoke(jsonObject != null ? jsonObject.getJSONObject("data") : null,
                    networkResult.getSuccess(),
                    (statusCode != null && statusCode == 428) || (statusCode != null && statusCode == 422));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Untyped Function1 entry point forwarding to the typed handler
    @Override
    public Object invoke(Object o) {
        invoke((ApiResult) o);
        return Unit.INSTANCE;
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
