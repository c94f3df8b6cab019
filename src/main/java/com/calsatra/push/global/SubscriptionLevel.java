/*
 * Holds the subscription tier code, created lazily from the "subscription_level" preference with
 * "t2" as default. getDisplayName maps "t1" to "t5" to product names and any other code to "Nimbus
 * Classic". setLevel persists every new code and updates the analytics profile only when the code
 * changes.
 */
package com.calsatra.push.global;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.utils.MixPanelManager;

public class SubscriptionLevel {
    private static SubscriptionLevel instance;
    private String level;

    private SubscriptionLevel(String level) {
        this.level = level;
    }

    public static String getLevel() {
        return SubscriptionLevel.getInstance().level;
    }

    /**
     * Only creation is synchronized, so the first call fixes the level read from preferences;
     * setLevel changes it after that.
     */
    public static synchronized SubscriptionLevel getInstance() {
        if (instance == null) {
            String level = AppPrefs.getInstance().getString("subscription_level", "t2");
            instance = new SubscriptionLevel(level);
        }
        return instance;
    }

    public static String getDisplayName() {
        // A string switch throws NullPointerException on null, so level must never be null.
        switch (getLevel()) {
            case "t1":
                return "Nimbus Core";
            case "t2":
                return "Nimbus Plus";
            case "t3":
                return "Nimbus Premium";
            case "t4":
                return "Nimbus Searchlight";
            case "t5":
                return "Nimbus CheckSafe";
            default:
                return "Nimbus Classic";
        }
    }

    /**
     * The new code is persisted before the compare. The profile update runs while getLevel still
     * returns the old code, and the field changes last.
     */
    public void setLevel(String level) {
        AppPrefs.getInstance().putString("subscription_level", level);
        if (!this.level.equals(level)) MixPanelManager.INSTANCE.updateUserProfile();
        this.level = level;
    }
}
