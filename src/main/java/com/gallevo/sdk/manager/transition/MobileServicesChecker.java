/*
 * Queries on a Context whether mobile services are available, missing, or need an update.
 */
package com.gallevo.sdk.manager.transition;

import android.content.Context;

public interface MobileServicesChecker {
  boolean areMobileServicesAvailable(Context context);

  boolean areMobilesServicesMissing(Context context);

  boolean isMobileServicesUpdateRequired(Context context);
}
