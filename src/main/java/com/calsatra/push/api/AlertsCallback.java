/*
 * Turns the ApiResult of an alerts array request into the (success, array) pair that AlertsApi's
 * caller supplied, calling the handler once for each result.
 */
package com.calsatra.push.api;

import com.android.volley.VolleyError;
import com.calsatra.push.sync.ApiResult;

import org.json.JSONArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class AlertsCallback extends Lambda implements Function1 {
    final Function2<Boolean, JSONArray, Unit> completionHandler;

    AlertsCallback(Function2<? super Boolean, ? super JSONArray, Unit> completionHandler) {
        super(1);
        this.completionHandler = (Function2<Boolean, JSONArray, Unit>) completionHandler;
    }

    public final void invoke(ApiResult networkResult) {
        VolleyError error = networkResult.getError();
        JSONArray jsonArray = networkResult.getJsonArray();
        // Success rests only on the absence of a VolleyError, and the array is handed on unchecked
        // in both cases.
        completionHandler.invoke(error == null, jsonArray);
    }

    // Untyped Function1 entry point forwarding to the typed handler
    @Override
    public Object invoke(Object o) {
        invoke((ApiResult) o);
        return Unit.INSTANCE;
    }
}
