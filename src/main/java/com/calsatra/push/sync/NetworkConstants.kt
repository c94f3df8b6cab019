package com.calsatra.push.sync

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * What every request to the backend carries: its headers, and the socket factory of its
 * HTTPS connections.
 */
class NetworkConstants {
    companion object {
        fun getHeaders(): Map<String, String> {
            val headers = HashMap<String, String>()
            headers["Accept"] = "application/json"
            ApiConfig.token?.takeIf { it.isNotEmpty() }?.let { headers["Authorization"] = "Bearer $it" }
            return headers
        }

        /** The platform's trusted certificates; a handshake they refuse reaches ApiResult as a pinning error. */
        fun sslSocketFactory(): SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    }
}
