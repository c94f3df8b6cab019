/*
 * Writes one debug log line per ErrorBundle entry: first each diagnostic error as "settings error:
 * " plus its type name, then each error code as "settings warning: " plus its code name.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.DiagnosticError;
import com.gallevo.sdk.ErrorBundle;
import com.gallevo.sdk.ErrorCodeParcel;

public class SettingsLogger {
  public static void logSettings(ErrorBundle errorBundle) {
    for (DiagnosticError error : errorBundle.errors) {
      String message = "settings error: " + error.type.name();
      Logger.d("GallevoSettingsUtil", "logGallevoSettings", message);
    }

    for (ErrorCodeParcel errorCodeParcel : errorBundle.errorCodes) {
      String message = "settings warning: " + errorCodeParcel.errorCode.name();
      Logger.d("GallevoSettingsUtil", "logGallevoSettings", message);
    }
  }
}
