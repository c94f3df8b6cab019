/*
 * Two alert categories, each mapped by getDisplayName to a plural heading such as "Threat
 * Reports".
 */
package com.calsatra.push.inspection;

import java.io.Serializable;

import kotlin.NoWhenBranchMatchedException;

public enum AlertType implements Serializable {
    Alert,
    ThreatReport;

    public final String getDisplayName() {
        String displayName;
        switch(this) {
            case Alert:
                displayName = "Alerts";
                break;
            case ThreatReport:
                displayName = "Threat Reports";
                break;
            // Reached only if a constant is added without its own case above.
            default:
                throw new NoWhenBranchMatchedException();
        }

        return displayName;
    }
}
