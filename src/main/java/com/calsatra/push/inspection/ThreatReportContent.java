package com.calsatra.push.inspection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The sections of a country's threat report, in the order the server sends them.
 */
public final class ThreatReportContent extends ArrayList<ThreatReportData> {
    public ThreatReportContent(Collection<ThreatReportData> sections) {
        super(sections);
    }
}
