package com.gallevo.sdk;

/**
 * A possible error while using the SDK.
 */
public enum GallevoErrorCode {
    /**
     * The Android version is not supported.
     */
    ANDROID_VERSION_NOT_SUPPORTED,

    /**
     * Google Play Services is not available.
     */
    GOOGLE_PLAY_SERVICES_UNAVAILABLE,

    /**
     * Google Play Services update is required.
     */
    GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,

    /**
     * Invalid SDK key is provided.
     */
    INVALID_SDK_KEY,

    /**
     * Invalid driver ID is provided.
     */
    INVALID_DRIVER_ID,

    /**
     * The SDK is not set up.
     */
    SDK_NOT_SETUP,

    /**
     * Invalid tracking ID was provided.
     */
    INVALID_TRACKING_ID,

    /**
     * No manual drive.
     */
    NO_MANUAL_DRIVE,

    /**
     * Invalid session ID was provided.
     */
    INVALID_SESSION_ID,

    /**
     * The device does not support accident detection.
     */
    ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_DEVICE,

    /**
     * The application does not support accident detection.
     */
    ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_APPLICATION,

    /**
     * Network is not available.
     */
    NETWORK_NOT_AVAILABLE,

    /**
     * Required location accuracy is not available.
     */
    LOCATION_ACCURACY_NOT_AVAILABLE,

    /**
     * An error occurred in the SDK.
     */
    GALLEVO_SDK_ERROR,

    /**
     * The SDK has not been torn down.
     */
    GALLEVO_SDK_NOT_TORN_DOWN,

    /**
     * The SDK is in the process of setting up.
     */
    GALLEVO_SDK_SETUP_IN_PROGRESS,

    /**
     * The SDK is in the process of tearing down.
     */
    GALLEVO_SDK_TEAR_DOWN_IN_PROGRESS,

    /**
     * Error while mocking an accident.
     */
    MOCK_ACCIDENT_ERROR,

    /**
     * Error with the notification provider.
     */
    NOTIFICATION_PROVIDER_ERROR,

    /**
     * Error during the debug upload.
     */
    GALLEVO_DEBUG_UPLOAD_ERROR,

    /**
     * Unsupported Operation
     */
    UNSUPPORTED_OPERATION,

    /**
     * The GallevoConfiguration is invalid.
     */
    GALLEVO_CONFIGURATION_ERROR,

    /**
     * The region is not supported.
     */
    REGION_UNSUPPORTED,

    /**
     * The region cannot be switched.
     */
    REGION_SWITCH_ERROR,

    /**
     * The user has been de-provisioned.
     */
    USER_DEPROVISIONED,

    /**
     * Unsupported VehicleType.
     */
    UNSUPPORTED_VEHICLE_TYPE,

    /**
     * Invalid value for a trip parameter.
     */
    INVALID_VALUE_FOR_TRIP_PARAMETER,

    /**
     * Both Google and Huawei mobile service unavailable.
     */
    GOOGLE_AND_HUAWEI_MOBILE_SERVICES_UNAVAILABLE,

    /**
     * HUAWEI Mobile Services update is required.
     */
    HUAWEI_MOBILE_SERVICES_UPDATE_REQUIRED,

    /**
     * Unsupported Device
     */
    UNSUPPORTED_DEVICE,
}
