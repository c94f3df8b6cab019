/*
 * Maps an inspection upload result to a (success, hash, flag) handler. It echoes back the
 * inspection hash it was built with, so the caller can tell which upload finished.
 */
package com.calsatra.push.api;

import com.android.volley.VolleyError;
import com.calsatra.push.sync.ApiResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class UploadInspectionCallback extends Lambda<Unit> implements Function1<ApiResult, Unit> {
    final Function3<Boolean, String, Boolean, Unit> completionHandler;
    /**
     * Never read from the result; it is the value given at construction.
     */
    final String inspectionHash;

    @SuppressWarnings("unchecked")
    UploadInspectionCallback(Function3<? super Boolean, ? super String, ? super Boolean, Unit> completionHandler, String inspectionHash) {
        super(1);
        this.completionHandler = (Function3<Boolean, String, Boolean, Unit>) completionHandler;
        this.inspectionHash = inspectionHash;
    }

    public final void handleResult(ApiResult networkResult) {
        VolleyError error = networkResult.getError();
        Integer statusCode = null;
        if (error != null && error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }
        if (error == null) {
            this.completionHandler.invoke(Boolean.TRUE, this.inspectionHash, Boolean.FALSE);
            return;
        }
        // The flag is true only for an HTTP 422; a failure without a network response, such as a
        // timeout, gives false.
        this.completionHandler.invoke(Boolean.FALSE, this.inspectionHash, Boolean.valueOf(statusCode != null && statusCode.intValue() == 422));
    }

    @Override
    public Unit invoke(ApiResult p1) {
        handleResult(p1);
        return Unit.INSTANCE;
    }
}
