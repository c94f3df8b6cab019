/*
 * Holds the error text for unsupported Android versions; the running SDK_INT is built into it
 * once, when the class loads.
 */
package com.gallevo.sdk.detection;

import android.os.Build;

public class SdkVersionCheck {
  public static final String UNSUPPORTED_SDK_MESSAGE = "Gallevo SDK does not support Android SDK version " + Build.VERSION.SDK_INT + ". Only Android versions 21 (LOLLIPOP / 5.0) and above are supported.";
}
