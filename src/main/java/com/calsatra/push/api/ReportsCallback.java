/*
 * Maps the reports upload result to a four-argument handler (success, flag, int array, poll id).
 * Success gives (true, false, null, null); an HTTP 406 reads a poll id from the error body; any
 * other failure sets the flag only for HTTP 422. The int array argument is null on every path
 * here.
 */
package com.calsatra.push.api;

import com.android.volley.VolleyError;
import com.calsatra.push.sync.ApiResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ReportsCallback extends Lambda<Unit> implements Function1<ApiResult, Unit> {
    final Function4<Boolean, Boolean, int[], Integer, Unit> completionHandler;

    @SuppressWarnings("unchecked")
    ReportsCallback(Function4<? super Boolean, ? super Boolean, ? super int[], ? super Integer, Unit> completionHandler) {
        super(1);
        this.completionHandler = (Function4<Boolean, Boolean, int[], Integer, Unit>) completionHandler;
    }

    public final void handleResult(ApiResult networkResult) {
        try {
            VolleyError error = networkResult.getError();
            Integer statusCode = null;
            if (error != null && error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
            }
            if (error == null) {
                this.completionHandler.invoke(Boolean.TRUE, Boolean.FALSE, null, null);
                return;
            }
            // The 406 body is decoded as UTF-8 whatever charset the response declares; if it is
            // not JSON or has no integer poll_id, the JSONException escapes handleResult and
            // invoke unchecked, and the handler is not called.
            if (statusCode != null && statusCode.intValue() == 406) {
                // The error body names the poll that has to be answered first.
                JSONObject pollObj = new JSONObject(new String(error.networkResponse.data, Charsets.UTF_8));
                this.completionHandler.invoke(Boolean.FALSE, Boolean.FALSE, null, Integer.valueOf(pollObj.getInt("poll_id")));
            } else {
                // With no network response, as on a timeout, statusCode stays null and the flag is
                // false.
                this.completionHandler.invoke(Boolean.FALSE, Boolean.valueOf(statusCode != null && statusCode.intValue() == 422), null, null);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Unit invoke(ApiResult p1) {
        handleResult(p1);
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
