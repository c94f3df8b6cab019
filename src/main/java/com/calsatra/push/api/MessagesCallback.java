/*
 * Reduces an ApiResult from the messages fetch to (success, response object, 422 flag), where
 * success means there was no VolleyError. On failure the object argument is always null, so
 * handlers get a body only on success.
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

final class MessagesCallback extends Lambda implements Function1 {
    final Function3<Boolean, JSONObject, Boolean, Unit> completionHandler;

    MessagesCallback(Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
        super(1);
        this.completionHandler = (Function3<Boolean, JSONObject, Boolean, Unit>) completionHandler;
    }

    public final void invoke(ApiResult networkResult) {
        VolleyError error = networkResult.getError();
        JSONObject jsonObject = networkResult.getJsonObject();
        Integer statusCode = null;


        // The 422 flag needs an error with an attached network response; an error with none leaves
        // statusCode null and the flag false.
        if (error != null) {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                statusCode = response.statusCode;
            }
        }
        if (error == null) {
            completionHandler.invoke(true, jsonObject, false);
        } else {
            // Any object the failed result carried is dropped here, unlike in InspectionCallback.
            completionHandler.invoke(false, null, statusCode != null && statusCode == 422);
        }
    }

    // Untyped Function1 entry point forwarding to the typed handler
    @Override
    public Object invoke(Object o) {
        invoke((ApiResult) o);
        return Unit.INSTANCE;
    }
}
