/*
 * Registers an email with a token by POSTing a JSON body to the registration endpoint and
 * reporting the outcome through one callback. The body holds the email, token, app version,
 * platform and device identity, plus push_id and confirm_register when the caller asks to confirm
 * a duplicate registration. When the request fails, the callback's message and retry value depend
 * on the HTTP status: connection problems and 428 give localized strings, 422 gives the server's
 * message, 429 gives a retry delay, and other codes give a fixed support message.
 */
package com.calsatra.push.api

import com.android.volley.Request
import com.calsatra.push.R
import com.calsatra.push.sync.ApiClient
import com.calsatra.push.sync.Endpoint
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import org.json.JSONObject

class RegistrationApi {
    companion object {
        fun register(
            email: String,
            token: String,
            confirmRegister: Boolean?,
            completionHandler: (json: JSONObject?, error: String?, retryAfter: Int?, statusCode: Int?) -> Unit
        ) {
            // The client's context doubles as the source of the localized strings used in the
            // error branches.
            val apiClient = ApiClient()

            val body = JSONObject()
            val path = Endpoint.Registration.path

            // Add all required and optional attributes to the body
            body.put("email", email)
            // Unlike the enterprise flow there are no name fields; the token is sent as given,
            // without a blank check.
            body.put("token", token)
            body.put("app_version", AppUtils2.getAppVersionName())
            body.put("device_type", "Android")

            val helper = AppUtils.helper
            body.put("device_id", helper.getDeviceId())
            body.put("os_version", helper.getAndroidVersion())

            // A true value adds confirm_register "yes" and, when a non-blank push token exists,
            // push_id; null or false leave both out.
            confirmRegister?.let { confirm ->
                if (confirm) {
                    // MARK: - Duplicate Registration Confirmation flow
                    AppUtils2.getPushToken()?.takeIf { it.isNotBlank() }?.let {
                        body.put("push_id", AppUtils2.getPushToken())
                    }
                    body.put("confirm_register", "yes")
                }
            }

            apiClient.sendObjectRequest(path, Request.Method.POST, body) { result ->
                val jsonObject = result.jsonObject?.getJSONObject("data")
                // Holds the body's "message" (empty if absent) until an error branch overwrites
                // it; a 429 keeps it unchanged.
                var serverError = result.jsonObject?.optString("message")
                // Defaults to 0, so only the 429 branch can make it null or a real delay.
                var retryAfter: Int? = 0

                val networkError = result.error
                // No network response means no status, which the null branch treats as a
                // connection-level failure.
                val statusCode = result.error?.networkResponse?.statusCode

                networkError?.let {
                    try {
                        when (statusCode) {
                            // Handle parsing different HTTPStatusCodes to messages

                            // Network error
                            null -> {
                                // SSL Certificate fail
                                serverError = if (result.isPinningError) {
                                    // Pinning failures get their own message so users are not told
                                    // to check an internet link that is working.
                                    apiClient.context.getString(R.string.ssl_connection_issue)
                                }
                                // Internet link
                                else {
                                    apiClient.context.getString(R.string.no_internet_connection)
                                }
                            }

                            // Server error
                            422 -> {
                                // Reads the raw 422 error body as UTF-8 text and takes its
                                // "message"; a missing response, bad JSON or non-string message
                                // throws into the catch.
                                val errorResponse = networkError.networkResponse!!.data.let {
                                    String(
                                        it,
                                        Charsets.UTF_8
                                    )
                                }
                                serverError = JSONObject(errorResponse).get("message") as String
                            }

                            428 -> {
                                serverError = apiClient.context.getString(R.string.please_try_again)
                            }

                            // Retry error
                            429 -> {
                                // Header "60" yields 60; absent yields null; unparsable text
                                // throws, keeping 0 and setting the fixed message.
                                retryAfter = result.error
                                    ?.networkResponse
                                    ?.headers
                                    ?.get("Retry-After")
                                    ?.toInt()
                            }

                            else -> {
                                // Every other status code is reported with this fixed text,
                                // replacing whatever message the body had.
                                serverError = "An error has occurred. Contact support@helpdesk.example"
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        serverError = "An error has occurred. Contact support@helpdesk.example"
                    }
                }

                // The callback receives the data object, the chosen message, the retry value and
                // the status, whether or not the request succeeded.
                completionHandler(
                    jsonObject,
                    serverError,
                    retryAfter,
                    statusCode
                )
            }
        }
    }
}
