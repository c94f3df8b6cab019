/*
 * Hands JSON requests to a single Volley queue that the companion keeps and every ApiClient
 * shares. Each send wraps the callback in an anonymous request subclass that overrides getHeaders,
 * so the headers come from NetworkConstants and, through it, from the saved token.
 */
package com.calsatra.push.sync

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.calsatra.push.Smart24
import org.json.JSONObject

/**
 * Sends requests to the backend: the path is put after ApiConfig's base URL, the request carries
 * NetworkConstants' headers, and the callback gets an ApiResult on success and on error.
 */
class ApiClient {

    val context: Context = Smart24.getAppContext()

    fun sendObjectRequest(path: String, method: Int, body: JSONObject, completionHandler: (ApiResult) -> Unit) {
        val request = object : JsonObjectRequest(method, ApiConfig.baseUrl + path, body,
                { completionHandler(ApiResult(jsonObject = it)) },
                { completionHandler(ApiResult(error = it)) }) {
            // Volley asks for the headers when it runs the request, so a token saved after queuing
            // is still used.
            override fun getHeaders(): Map<String, String> = NetworkConstants.getHeaders()
        }
        requestQueue(context).add(request)
    }

    fun sendArrayRequest(path: String, method: Int, completionHandler: (ApiResult) -> Unit) {
        // The body is null, so array requests send only the path and headers.
        val request = object : JsonArrayRequest(method, ApiConfig.baseUrl + path, null,
                { completionHandler(ApiResult(jsonArray = it)) },
                { completionHandler(ApiResult(error = it)) }) {
            override fun getHeaders(): Map<String, String> = NetworkConstants.getHeaders()
        }
        requestQueue(context).add(request)
    }

    companion object {
        private var queue: RequestQueue? = null
        private var queueContext: Context? = null

        /** One queue for the running application. */
        @Synchronized
        private fun requestQueue(context: Context): RequestQueue {
            // The check is by identity, so a different Context instance stops the old queue and
            // builds a new one.
            if (queue == null || queueContext !== context) {
                queue?.stop()
                queue = Volley.newRequestQueue(context, HurlStack(null, NetworkConstants.sslSocketFactory()))
                queueContext = context
            }
            // Non-null here, because the branch above assigned it when it was null.
            return queue!!
        }
    }
}
