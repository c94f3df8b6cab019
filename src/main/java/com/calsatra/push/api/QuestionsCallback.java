/*
 * Turns an ApiResult into a (success, json, flag) call on the wrapped handler: success when the
 * result carries no error, and the flag set only for an HTTP 422.
 */
package com.calsatra.push.api;

import com.android.volley.VolleyError;
import com.calsatra.push.sync.ApiResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

final class QuestionsCallback extends Lambda<Unit> implements Function1<ApiResult, Unit> {
    final Function3<Boolean, JSONObject, Boolean, Unit> completionHandler;

    @SuppressWarnings("unchecked")
    QuestionsCallback(Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
        super(1);
        // The unchecked cast only narrows the wildcard type so that invoke can pass Booleans and a
        // JSONObject directly; the handler object itself is unchanged.
        this.completionHandler = (Function3<Boolean, JSONObject, Boolean, Unit>) completionHandler;
    }

    public final void handleResult(ApiResult networkResult) {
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
        // The result's JSON is passed even on failure, so it may hold whatever ApiClient stored or
        // be null; a failure with no network response leaves statusCode null and the flag false.
        this.completionHandler.invoke(Boolean.FALSE, json, Boolean.valueOf(statusCode != null && statusCode.intValue() == 422));
    }

    @Override
    public Unit invoke(ApiResult p1) {
        handleResult(p1);
        return Unit.INSTANCE;
    }
}
