/*
 * Declares an activity that adds nothing to what BaseActivity provides.
 */
package com.calsatra.push.activity;

public final class PlaceholderActivity extends BaseActivity {
}
