/*
 * Reduces an ApiResult from the inspection request to (success, response object, 422 flag), where
 * success means there was no VolleyError. The response object is passed in both branches, so a
 * failing call hands the handler whatever object the result holds.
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

final class InspectionCallback extends Lambda implements Function1 {
    final Function3<Boolean, JSONObject, Boolean, Unit> completionHandler;

    InspectionCallback(Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
        super(1);
        this.completionHandler = (Function3<Boolean, JSONObject, Boolean, Unit>) completionHandler;
    }

    public final void invoke(ApiResult networkResult) {
        VolleyError error = networkResult.getError();
        JSONObject jsonObject = networkResult.getJsonObject();
        Integer statusCode = null;


        // Only an error that carries a network response yields a status. For example, 422 makes
        // the third argument true, while 500 or an error with no response leaves statusCode null
        // or unmatched and the flag false.
        if (error != null) {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                statusCode = response.statusCode;
            }
        }
        if (error == null) {
            completionHandler.invoke(true, jsonObject, false);
        } else {
            completionHandler.invoke(false, jsonObject, statusCode != null && statusCode == 422);
        }
    }

    // Untyped Function1 entry point forwarding to the typed handler
    @Override
    public Object invoke(Object o) {
        invoke((ApiResult) o);
        return Unit.INSTANCE;
    }
}
