package com.gallevo.sdk.utilities;

/**
 * How the SDK's server answered an authentication: OK with the config, or why not.
 */
public enum AuthStatus {
  OK,
  INVALID_SDK_KEY,
  NETWORK_NOT_AVAILABLE,
  REGION_UNSUPPORTED,
  USER_DEPROVISIONED
}
