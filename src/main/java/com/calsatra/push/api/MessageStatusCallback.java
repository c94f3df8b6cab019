/*
 * Reports the outcome of a message-status PUT, handing back the same message ID list the request
 * was built from together with a success flag and whether the server answered 422. The list is
 * kept from construction so the caller can tell which batch finished, and the response body is
 * never read.
 */
package com.calsatra.push.api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.calsatra.push.sync.ApiResult;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class MessageStatusCallback extends Lambda implements Function1 {
    final Function3<Boolean, List<Integer>, Boolean, Unit> completionHandler;
    /**
     * Held by reference as MessageStatusApi passed it, so the handler receives that same list
     * object.
     */
    final List<Integer> msgIds;

    MessageStatusCallback(Function3<? super Boolean, ? super List<Integer>, ? super Boolean, Unit> completionHandler, List<Integer> msgIds) {
        super(1);
        this.completionHandler = (Function3<Boolean, List<Integer>, Boolean, Unit>) completionHandler;
        this.msgIds = msgIds;
    }

    public final void invoke(ApiResult networkResult) {
        VolleyError error = networkResult.getError();
        Integer statusCode = null;

        // With no network response on the error, statusCode stays null and the 422 flag is false.
        if (error != null) {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                statusCode = response.statusCode;
            }
        }
        if (error == null) {
            completionHandler.invoke(true, msgIds, false);
        } else {
            completionHandler.invoke(false, msgIds, statusCode != null && statusCode == 422);
        }
    }

    // Untyped Function1 entry point forwarding to the typed handler
    @Override
    public Object invoke(Object o) {
        invoke((ApiResult) o);
        return Unit.INSTANCE;
    }
}
