/*
 * Plain holder for one navigation row's label text and icon resource id.
 */
package com.calsatra.push;

public class NavItem {
    public String label;
    public int iconRes;
}
