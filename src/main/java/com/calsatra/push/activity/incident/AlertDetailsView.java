/*
 * Shows one alert passed in the "Alerts" intent extra: its title, time and place, risk type and
 * detail text, plus a static map image of its location. onCreate reads the extra, inflates the
 * layout, sets up the toolbar and fills the text views. The map is loaded later, each time the
 * window gains focus.
 */
package com.calsatra.push.activity.incident;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mapbox.geojson.Point;
import com.calsatra.push.ArimoBoldTextView;
import com.calsatra.push.ArimoRegularTextView;
import com.calsatra.push.R;
import com.calsatra.push.activity.BaseActivity;
import com.calsatra.push.inspection.Alerts;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.mapbox.api.staticmap.v1.MapboxStaticMap;

import kotlin.jvm.internal.Intrinsics;

public final class AlertDetailsView extends BaseActivity {
    /**
     * Set from the intent extra in onCreate, and left unset if the extra is missing or of another
     * type.
     */
    private Alerts alert;

    /**
     * The location line joins the human-readable time and the geography title with a comma and a
     * space.
     */
    private void populateViews() {
        ((ArimoBoldTextView) findViewById(R.id.alertDetailsTitle))
                .setText(alert.getTitle());
        ((ArimoRegularTextView) findViewById(R.id.alertDetailsLocation))
                .setText(alert.getWhen().getHuman() + ", " + alert.getGeography().getTitle());
        ((ArimoRegularTextView) findViewById(R.id.alertDetailsRiskType))
                .setText(alert.getRiskType().getTitle());
        ((ArimoRegularTextView) findViewById(R.id.alertDetailsDescription))
                .setText(alert.getDetail());
    }

    /**
     * Titles the toolbar with the alerts string and shows the up arrow.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.alert_details_app_bar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(this.getString(com.calsatra.push.R.string.alerts));
        this.setSupportActionBar(toolbar);

        final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        // checkNotNull throws if no support action bar was set.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(final android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.os.Bundle extras = this.getIntent().getExtras();
        // The extra is read as a plain object and kept only if it is an Alerts instance.
        final Object alert = (extras != null) ? extras.get("Alerts") : null;
        final Alerts alertData = alert instanceof Alerts ? (com.calsatra.push.inspection.Alerts) alert : null;
        if (alertData != null) {
            this.alert = alertData;
        }
        // The layout is set before setupToolbar and populateViews because both look up views in
        // it.
        this.setContentView(com.calsatra.push.R.layout.incident_alert_details);
        this.setupToolbar();
        this.populateViews();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so each one issues a new map request. Point element 0 is used
        // as longitude and element 1 as latitude, at zoom 9.5 for a 1280 by 1280 retina image
        // without logo or attribution.
        if (hasFocus) {
            // The setting com.mapbox.api.baseUrl (a system property) points the image requests at another server.
            final MapboxStaticMap staticMap = MapboxStaticMap.builder().baseUrl(System.getProperty("com.mapbox.api.baseUrl", "https://api.mapbox.com")).accessToken(this.getApplicationContext().getString(R.string.accessToken))
                    .styleId("light-v10")
                    .cameraPoint(Point.fromLngLat(alert.getPoint().get(0), alert.getPoint().get(1)))
                    .cameraZoom(9.5)
                    .width(1280)
                    .height(1280)
                    .retina(true)
                    .attribution(false)
                    .logo(false)
                    .build();

            // Glide centre-crops the image to the view and then rounds its corners by 20 pixels.
            com.bumptech.glide.Glide.with(this.getApplicationContext())
                    .load(staticMap.url().toString())
                    .transform(new CenterCrop(), new RoundedCorners(20))
                    .into((ImageView) this.findViewById(R.id.alertDetailsMap));
        }
    }


}
