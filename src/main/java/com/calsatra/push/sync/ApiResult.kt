package com.calsatra.push.sync

import com.android.volley.VolleyError
import org.json.JSONArray
import org.json.JSONObject
import javax.net.ssl.SSLException

/**
 * The outcome of one request: the parsed 2xx body, or the error (with its response, if the
 * server answered).
 */
class ApiResult(val jsonObject: JSONObject? = null, val jsonArray: JSONArray? = null, val error: VolleyError? = null) {

    val success: Boolean
        get() = error == null

    /** True when the TLS handshake was refused, e.g. the server's certificate isn't trusted. */
    val isPinningError: Boolean
        get() = generateSequence(error as Throwable?) { it.cause }.any { it is SSLException }

    fun isSslError(): Boolean = isPinningError
}
