package com.calsatra.push.utils;

/**
 * The runtime permissions the app asks for by name.
 */
public enum Permission {
    Internet("android.permission.INTERNET");

    private final String permissionName;

    Permission(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }
}
