/*
 * Base callback for a permission request: subclasses must supply the granted and denied outcomes,
 * and the two non-abstract methods give default handling for permissions the user refused
 * permanently.
 */
package com.calsatra.push.global.perm;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionCallback {
    public abstract void onPermissionsGranted();

    public abstract void onPermissionsDenied(Context context, ArrayList<String> deniedPermissions);

    /**
     * The default only logs the given permissions, space-separated and only when Logger.debug is
     * set, and then returns false; subclasses may override it.
     */
    public boolean handleNeverAskAgain(Context context, ArrayList<String> permissions) {
        if (Logger.debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("Set not to ask again:");
            for (String permission : permissions) {
                sb.append(" ");
                sb.append(permission);
            }
            Logger.log(sb.toString());
        }
        return false;
    }

    /**
     * The neverAskAgain list is only logged. Only denialsWithRationale is passed on to
     * onPermissionsDenied, so the permanently refused permissions never reach it from here.
     */
    public void handleDenialsWithRationale(Context context, ArrayList<String> neverAskAgain,
                                           ArrayList<String> denialsWithRationale) {
        if (Logger.debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("Just set not to ask again:");
            for (String permission : neverAskAgain) {
                sb.append(" ");
                sb.append(permission);
            }
            Logger.log(sb.toString());
        }
        onPermissionsDenied(context, denialsWithRationale);
    }
}
