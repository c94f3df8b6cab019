/*
 * Shows one threat report passed in the "ThreatReportData" intent extra: its title and its content
 * description, which is rendered from HTML in a text view that scrolls on its own. onCreate reads
 * the extra, inflates the layout, then sets up the toolbar and fills the views, in that order.
 */
package com.calsatra.push.activity.incident;

import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calsatra.push.ArimoBoldTextView;
import com.calsatra.push.ArimoRegularTextView;
import com.calsatra.push.R;
import com.calsatra.push.activity.BaseActivity;
import com.calsatra.push.inspection.ThreatReportData;

import kotlin.jvm.internal.Intrinsics;

public final class ThreatReportDetailsView extends BaseActivity {
    /**
     * Set from the extra in onCreate, and left unset if the extra is missing or of another type.
     */
    private ThreatReportData threatReport;

    /**
     * Sets the title, then renders the content and gives the content view ScrollingMovementMethod
     * so that long text scrolls inside it.
     */
    private void populateViews() {
        ((ArimoBoldTextView) this.findViewById(R.id.threatReportTitle))
                .setText(threatReport.getTitle());
        // The content is parsed as HTML, so its tags become styling and are not shown as text.
        java.lang.String content = threatReport.getContentDescription();
        // The two-argument fromHtml exists from API 24. The legacy mode matches the one-argument
        // form used below that level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ((ArimoRegularTextView) this.findViewById(R.id.threatReportContent))
                    .setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((ArimoRegularTextView) this.findViewById(
                    R.id.threatReportContent))
                    .setText(Html.fromHtml(content));
        }

        ((ArimoRegularTextView) this.findViewById(R.id.threatReportContent))
                .setMovementMethod(android.text.method.ScrollingMovementMethod.getInstance());
    }

    /**
     * Titles the toolbar with the threat reports string and shows the up arrow. checkNotNull
     * throws if no support action bar was set.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.threat_report_details_app_bar);
        final TextView viewById = toolbar.findViewById(R.id.toolbar_title);
        ((TextView) viewById).setText(this.getString(com.calsatra.push.R.string.threat_reports));
        this.setSupportActionBar(toolbar);

        final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.os.Bundle extras = this.getIntent().getExtras();
        Object threatReportData = extras == null ? null : extras.get("ThreatReportData");
        ThreatReportData report;
        if (threatReportData instanceof ThreatReportData) {
            report = (com.calsatra.push.inspection.ThreatReportData) threatReportData;
        } else {
            report = null;
        }

        if (report != null) {
            this.threatReport = report;
        }

        // The layout is set first because setupToolbar and populateViews look up views in it.
        this.setContentView(com.calsatra.push.R.layout.incident_threat_report_details);
        this.setupToolbar();
        this.populateViews();
    }
}
