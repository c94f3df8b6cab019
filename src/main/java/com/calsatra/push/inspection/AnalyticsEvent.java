/*
 * Lists the app's trackable user actions, each paired with a fixed label that getLabel returns.
 * Labels follow the pattern "Area: Action", where the part before the colon names the screen or
 * menu the action belongs to, for example "Settings: Enabled Poll". The label is kept apart from
 * the constant name, so renaming a constant leaves its label unchanged, and editing a label
 * changes the emitted text without touching code that refers to the constant.
 */
package com.calsatra.push.inspection;

public enum AnalyticsEvent {
    /**
     * Home Screen actions; the check-in and emergency flows that follow each have their own label
     * prefix.
     */
    InitiatedCheckin("Home Screen: Initiated Check in"),
    InitiatedEmergency("Home Screen: Initiated Emergency"),
    ViewedMessages("Home Screen: Viewed Messages"),
    ViewedMap("Home Screen: Viewed Map"),
    ViewedEmergencyContact("Home Screen: Viewed Emergency Contact"),
    ViewedIncidentContact("Home Screen: Viewed Incident Contact"),
    ViewedSideMenu("Home Screen: Viewed Side Menu"),
    SentEmergency("Emergency: Sent Emergency"),
    CancelledSendEmergency("Emergency: Cancelled Send Emergency"),
    ViewedDisableEmergency("Emergency: Viewed Disable Emergency"),
    DisabledEmergency("Emergency: Disabled Emergency"),
    /**
     * The three check-in variants differ only in what went with the check-in: nothing, free text
     * or a canned message.
     */
    SentCheckin("Check in: Sent Check in"),
    SentCheckinWithMessage("Check in: Sent Check in with message"),
    SentCheckinWithCannedMessage("Check in: Sent Check in with canned message"),
    ViewedSettings("Side Menu: Viewed Settings"),
    ViewedAlerts("Side Menu: Viewed Alerts"),
    ViewedThreatReports("Side Menu: Viewed Threat Reports"),
    ViewedCommunication("Side Menu: Viewed Communication"),
    ViewedTripDetails("Side Menu: Viewed Trip Details"),
    ViewedSupport("Side Menu: Viewed Support"),
    ViewedInfo("Side Menu: Viewed Info"),
    ViewedActivityLog("Side Menu: Viewed Activity Log"),
    ViewedVehicles("Side Menu: Viewed Vehicles"),
    ViewedMapLayers("Map: Viewed Map Layers"),
    UpdateMapLayer("Map: Update Map Layer"),
    SentMessage("Messages: Sent Message"),
    SentCannedMessage("Messages: Sent Canned Message"),
    EnabledTracking("Settings: Enabled Tracking"),
    DisabledTracking("Settings: Disabled Tracking"),
    EnabledShakeForEmergency("Settings: Enabled Shake for Emergency"),
    DisabledShakeForEmergency("Settings: Disabled Shake for Emergency"),
    EnabledPoll("Settings: Enabled Poll"),
    DisabledPoll("Settings: Disabled Poll"),
    EnabledVehicleServices("Settings: Enabled Vehicle Services"),
    DisabledVehicleServices("Settings: Disabled Vehicle Services"),
    InitiatedDeleteAllMessages("Communication: Initiated Delete All Messages"),
    DeletedAllMessages("Communication: Deleted All Messages"),
    InitiatedSMSFallbackSetup("Communication: Initiated SMS Fallback Setup"),
    /**
     * The label adds "Successfully", so it does not match the constant name word for word.
     */
    AuthorizedSMSFallback("Communication: Successfully Authorized SMS Fallback"),
    ContinuedToSendSMS("Send via SMS: Continued to Send SMS"),
    ViewedTrip("Trip Details: Viewed Trip"),
    AlertedAdmin("Collision Response: Alerted Admin"),
    CancelledCollisionResponse("Collision Response: Cancelled Collision Response"),
    ViewedIntroduction("Support: Viewed Introduction"),
    /**
     * The label spells "Help Centre" while the constant says HelpCenter, so name() and getLabel()
     * give different text here.
     */
    ViewedHelpCenter("Support: Viewed Help Centre"),
    ViewedPrivacyPolicy("Support: Viewed Privacy Policy"),
    InitiatedContactSupport("Info: Initiated Contact Support"),
    ViewedHistory("Vehicles: Viewed History"),
    ViewedVehicle("Vehicles: Viewed Vehicle"),
    ViewedInspection("Vehicles: Viewed Inspection"),
    SubmittedInspection("Vehicles: Submitted Inspection"),
    DeletedPendingInspection("Vehicles: Deleted Pending Inspection"),
    SavedPendingInspection("Vehicles: Saved Pending Inspection"),
    ContinuedPendingInspection("Vehicles: Continued Pending Inspection"),
    CalledEmergencyContact("Emergency Contact: Called Emergency Contact"),
    CalledIncidentContact("Incident Contact: Called Incident Contact");

    /**
     * Set once per constant by the constructor and never changed afterwards.
     */
    private final String label;

    AnalyticsEvent(String label) {
        this.label = label;
    }

    /**
     * For example, ViewedMap.getLabel() returns "Home Screen: Viewed Map".
     */
    public final String getLabel() {
        return this.label;
    }
}
