package com.calsatra.push.sync

/**
 * The backend's paths, relative to ApiConfig's base URL. Callers append to them directly: a path
 * ending in "?" takes a query, one ending in "/" takes an id.
 */
enum class Endpoint(val path: String) {
    Registration("register"),
    EnterpriseRegistration("register/enterprise"),
    Authenticate("authenticate"),
    TokenResend("token/resend"),
    SmsVerification("sms/verify/"),
    SmsAuthorization("sms/authorize/"),
    UpdatePushId("push-id"),
    Settings("settings/"),
    Reports("reports/"),
    FetchMessages("messages/"),
    AcknowledgeMessages("messages/status"),
    AcknowledgeGeofence("geofence/ack/"),
    Vehicles("vehicles?"),
    Templates("templates?"),
    Questions("questions?"),
    RetrieveInspection("inspection?"),
    UploadInspection("inspections"),
    UploadInspectionImages("inspections/images"),
    IncidentFetchAlerts("incidents/alerts?"),
    IncidentFetchCountry("incidents/country?"),
    IncidentFetchThreatReports("incidents/threat-reports?")
}
