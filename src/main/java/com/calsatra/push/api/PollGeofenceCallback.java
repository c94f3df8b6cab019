/*
 * Reduces an ApiResult from the poll geofence POST to a (success, 422 flag) pair, where success
 * means there was no VolleyError and no response body is read. Casting a non-ApiResult argument in
 * the untyped invoke throws ClassCastException before the handler runs.
 */
package com.calsatra.push.api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.calsatra.push.sync.ApiResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class PollGeofenceCallback extends Lambda implements Function1 {
    final Function2<Boolean, Boolean, Unit> completionHandler;

    PollGeofenceCallback(Function2<? super Boolean, ? super Boolean, Unit> completionHandler) {
        super(1);
        this.completionHandler = (Function2<Boolean, Boolean, Unit>) completionHandler;
    }

    public final void invoke(ApiResult networkResult) {
        VolleyError error = networkResult.getError();
        Integer statusCode = null;


        if (error != null) {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                statusCode = response.statusCode;
            }
        }
        // Success always pairs with false. On error, status 422 gives (false, true), while 500 or
        // an error without a network response gives (false, false).
        if (error == null) {
            completionHandler.invoke(true, false);
        } else {
            completionHandler.invoke(false, statusCode != null && statusCode == 422);
        }
    }

    // Untyped Function1 entry point forwarding to the typed handler
    @Override
    public Object invoke(Object o) {
        invoke((ApiResult) o);
        return Unit.INSTANCE;
    }
}
