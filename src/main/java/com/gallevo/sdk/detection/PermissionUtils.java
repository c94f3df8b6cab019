package com.gallevo.sdk.detection;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

public class PermissionUtils {
  /**
   * Determine if the calling process has been granted a particular permission.
   *
   * The context's package name is used as the target; if it has none, the first package
   * of the calling uid is used instead.
   *
   * @param context context used for the permission and app-op checks
   * @param permission permission to check
   * @return 0 if granted, -1 if denied, -2 if denied by the permission's app op
   */
  public static int checkPermissionStatus(Context context, String permission) {
    int pid = android.os.Process.myPid();
    int uid = android.os.Process.myUid();
    String packageName = context.getPackageName();

    int status = context.checkPermission(permission, pid, uid);
    int result = PermissionChecker.PERMISSION_GRANTED;
    // checkPermission returns PERMISSION_DENIED when the runtime permission is not held,
    // which ends the check at once.
    if (status != PackageManager.PERMISSION_DENIED) {
      int sdkInt = Build.VERSION.SDK_INT;
      String permissionOps;
      if (sdkInt >= Build.VERSION_CODES.M) {
        permissionOps = AppOpsManager.permissionToOp(permission);
      } else {
        permissionOps = null;
      }
      // Permissions without an app op are granted once the runtime check passes.
      if (permissionOps == null) {
        return result;
      }

      // Reports denied when no package name can be found, even if the permission itself is held.
      if (packageName == null) {
        String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
        if (packageNames == null || packageNames.length <= 0) {
          return PermissionChecker.PERMISSION_DENIED;
        }
        packageName = packageNames[0];
      }
      // Only MODE_ALLOWED counts as granted. Any other app-op mode gives PERMISSION_DENIED_APP_OP.
      if ((sdkInt >= Build.VERSION_CODES.M
          ? context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(permissionOps, packageName)
          : AppOpsManager.MODE_IGNORED) != AppOpsManager.MODE_ALLOWED) {
        result = PermissionChecker.PERMISSION_DENIED_APP_OP;
      }
      return result;
    }
    return PermissionChecker.PERMISSION_DENIED;
  }
}
