/*
 * Callbacks the SmsDialogFragment host gets; cannedId is -1 when no canned message was chosen.
 */
package com.calsatra.push.fragment;

public interface SmsDialogListener {
    void onSmsConfirmed(String message, int cannedId, String type);

    void onSmsCancelled(String type);
}
