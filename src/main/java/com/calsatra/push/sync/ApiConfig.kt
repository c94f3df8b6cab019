package com.calsatra.push.sync

import android.content.Context
import com.calsatra.push.R
import com.calsatra.push.Smart24

/**
 * Where the backend is. The base URL is the `api_base_url` setting, unless a `url_command` push
 * has saved another endpoint (with its token) through saveCustomEndpoint.
 */
class ApiConfig {
    companion object {
        private const val PREFS_NAME = "api_config"
        private const val KEY_ENDPOINT = "custom_endpoint"
        private const val KEY_TOKEN = "custom_endpoint_token"

        val apiVersion = "1"

        val baseUrl: String
            get() = prefs().getString(KEY_ENDPOINT, null)
                ?: Smart24.getAppContext().getString(R.string.api_base_url)

        /** The token saved with the custom endpoint, or null while the default one is used. */
        val token: String?
            get() = prefs().getString(KEY_TOKEN, null)

        fun saveCustomEndpoint(url: String, token: String) {
            prefs().edit().putString(KEY_ENDPOINT, url).putString(KEY_TOKEN, token).apply()
        }

        private fun prefs() = Smart24.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
