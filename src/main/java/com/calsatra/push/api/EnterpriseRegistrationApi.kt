/*
 * Registers an email against an enterprise key by POSTing a JSON body to the enterprise
 * registration endpoint, then hands the parsed outcome to the caller's callback. The body always
 * carries the email, key, app version, platform and device details; names are added only when
 * non-blank, and confirmation fields only when the caller passes true. Inside the response
 * callback, the HTTP status of any error picks the message passed back: localized text for
 * connection failures and 428, the server's own message for 422, and a fixed support message for
 * other codes. A 429 leaves the message alone and fills in retryAfter instead.
 */
package com.calsatra.push.api

import com.android.volley.Request
import com.calsatra.push.R
import com.calsatra.push.sync.ApiClient
import com.calsatra.push.sync.Endpoint
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import org.json.JSONObject

class EnterpriseRegistrationApi {
    companion object {
        fun register(
            email: String,
            clientEnterpriseIdentifier: String,
            firstName: String?,
            lastName: String?,
            confirmRegister: Boolean?,
            completionHandler: (json: JSONObject?, error: String?, retryAfter: Int?, statusCode: Int?) -> Unit
        ) {
            // A fresh client is built per call, and its context is also used below to look up the
            // localized error strings.
            val apiClient = ApiClient()

            val body = JSONObject()
            val path = Endpoint.EnterpriseRegistration.path

            // Add all required and optional attributes to the body
            body.put("email", email)
            body.put("enterprise_key", clientEnterpriseIdentifier)

            // Null, empty or whitespace-only names are left out of the body entirely, so the
            // server never receives an empty first_name or last_name.
            firstName?.takeIf { it.isNotBlank() }?.let {
                body.put("first_name", it)
            }

            lastName?.takeIf { it.isNotBlank() }?.let {
                body.put("last_name", it)
            }

            // Only an explicit true changes the body; null and false both send neither push_id nor
            // confirm_register.
            confirmRegister?.let { confirm ->
                if (confirm) {
                    // MARK: - Duplicate Registration Confirmation flow
                    AppUtils2.getPushToken()?.takeIf { it.isNotBlank() }?.let {
                        body.put("push_id", AppUtils2.getPushToken())
                    }
                    body.put("confirm_register", "yes")
                }
            }

            body.put("app_version", AppUtils2.getAppVersionName())
            body.put("device_type", "Android")

            val helper = AppUtils.helper
            // Device identity and OS version come from the shared helper, so repeated
            // registrations from one device report the same device_id.
            body.put("device_id", helper.getDeviceId())
            body.put("os_version", helper.getAndroidVersion())

            apiClient.sendObjectRequest(path, Request.Method.POST, body) { result ->
                val jsonObject = result.jsonObject?.getJSONObject("data")
                // optString yields an empty string when the body lacks "message", so on success
                // the callback's error is empty rather than null whenever a body was parsed.
                var serverError = result.jsonObject?.optString("message")
                // Stays 0 unless a 429 sets it; the callback therefore sees 0, not null, for every
                // non-429 outcome.
                var retryAfter: Int? = 0

                val networkError = result.error
                // Null both when the request succeeded and when the failure produced no HTTP
                // response at all; the when below relies on networkError to tell these apart.
                val statusCode = result.error?.networkResponse?.statusCode

                networkError?.let {
                    try {
                        when (statusCode) {
                            // Handle parsing different HTTPStatusCodes to messages

                            // Network error
                            null -> {
                                // SSL Certificate fail
                                serverError = if (result.isPinningError) {
                                    // A null status with a pinning failure means the certificate
                                    // check rejected the connection rather than the device being
                                    // offline.
                                    apiClient.context.getString(R.string.ssl_connection_issue)
                                }
                                // Internet link
                                else {
                                    apiClient.context.getString(R.string.no_internet_connection)
                                }
                            }

                            // Server error
                            422 -> {
                                // The 422 message is read from the error response body, which must
                                // be JSON with a string "message"; anything else throws and falls
                                // to the generic message in the catch.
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
                                // For example, "Retry-After: 30" gives 30, a missing header gives
                                // null, and a non-numeric value throws before assignment, leaving
                                // 0 and the generic message.
                                retryAfter = result.error
                                    ?.networkResponse
                                    ?.headers
                                    ?.get("Retry-After")
                                    ?.toInt()
                            }

                            else -> {
                                // Any status not listed, such as 500, discards the body's message
                                // in favour of this fixed text.
                                serverError = "An error has occurred. Contact support@helpdesk.example"
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        serverError = "An error has occurred. Contact support@helpdesk.example"
                    }
                }

                // Called once per response, with the statusCode null on success so callers can
                // branch on it.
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
