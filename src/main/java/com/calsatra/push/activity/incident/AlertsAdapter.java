/*
 * Lists alerts in a RecyclerView, with each cell showing the title, time and place, risk type,
 * detail text and a small static map of the alert's location. The click callback given to the
 * adapter is handed to every view holder it creates, and a click passes that cell's alert to it.
 * updateAlerts swaps in a new list and redraws every row.
 */
package com.calsatra.push.activity.incident;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.mapbox.geojson.Point;
import com.calsatra.push.ArimoBoldTextView;
import com.calsatra.push.ArimoRegularTextView;
import com.calsatra.push.R;
import com.calsatra.push.inspection.Alerts;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.mapbox.api.staticmap.v1.MapboxStaticMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> {
    /**
     * Used for the map access token and for Glide loads in each cell.
     */
    private Context context;
    /**
     * Kept by reference and replaced only through updateAlerts.
     */
    private List<Alerts> alerts;
    private final Function1<Alerts, Unit> onItemClick;

    public AlertsAdapter(Context context, List<Alerts> alerts, Function1<? super Alerts, Unit> itemClick) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(alerts, "alerts");
        Intrinsics.checkNotNullParameter(itemClick, "itemClick");

        this.context = context;
        this.alerts = alerts;
        this.onItemClick = (Function1<Alerts, Unit>) itemClick;
    }

    /**
     * Replaces the list and calls notifyDataSetChanged, so every visible row is rebound and no
     * per-item change events are sent.
     */
    public final void updateAlerts(List<Alerts> newAlerts) {
        Intrinsics.checkNotNullParameter(newAlerts, "newAlerts");
        alerts = newAlerts;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bind(alerts.get(position));
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.incident_alert_cell, null);
        // Cells use the adapter's context, not the parent's, for resources and Glide.
        Context cellContext = context;
        Intrinsics.checkNotNullExpressionValue(view, "view");
        Function1<Alerts, Unit> itemClick = onItemClick;
        return new AlertViewHolder(cellContext, view, itemClick);
    }

    @Override
    public int getItemCount() {
        // The count follows the current list, so it changes only after updateAlerts.
        return this.alerts.size();
    }

    /**
     * Holds one cell; containerView is the inflated cell, which is also passed on as itemView.
     */
    public static final class AlertViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final View containerView;
        private final Function1<Alerts, Unit> onItemClick;

        public AlertViewHolder(Context context, View containerView, Function1<? super Alerts, Unit> itemClick) {
            super(containerView);
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(containerView, "containerView");
            Intrinsics.checkNotNullParameter(itemClick, "itemClick");

            this.context = context;
            this.containerView = containerView;
            this.onItemClick = (Function1<Alerts, Unit>) itemClick;
        }

        /**
         * Static click target. The checks throw if the captured holder or alert is null.
         */
        private static void onAlertClicked(AlertViewHolder self, Alerts clickedAlert, View v) {
            Intrinsics.checkNotNullParameter(self, "this$0");
            Intrinsics.checkNotNullParameter(clickedAlert, "$this_with");

            self.onItemClick.invoke(clickedAlert);
        }

        /**
         * Looks up every view through itemView on each bind instead of caching them, then loads a
         * 106 by 106 retina map at zoom 13 and sets the click listener.
         */
        public final void bind(Alerts alert) {
            Intrinsics.checkNotNullParameter(alert, "alert");

            ArimoBoldTextView titleView = this.itemView.findViewById(R.id.alertCellTitle);
            titleView.setText(alert.getTitle());

            String timeLocation = alert.getWhen().getHuman() + ", " + alert.getGeography().getTitle();
            ((ArimoRegularTextView) this.itemView.findViewById(R.id.alertCellLocation)).setText(timeLocation);

            ((ArimoRegularTextView) this.itemView.findViewById(R.id.alertCellRiskType))
                    .setText(alert.getRiskType().getTitle());

            ((ArimoRegularTextView) this.itemView.findViewById(R.id.alertCellDescription))
                    .setText(alert.getDetail());

            // Element 0 of getPoint is used as longitude and element 1 as latitude. A new map
            // request is made on every bind.
            // The setting com.mapbox.api.baseUrl (a system property) points the image requests at another server.
            MapboxStaticMap staticMap = MapboxStaticMap.builder().baseUrl(System.getProperty("com.mapbox.api.baseUrl", "https://api.mapbox.com")).accessToken(this.context.getString(R.string.accessToken))
                    .styleId("light-v10")
                    .cameraPoint(Point.fromLngLat(alert.getPoint().get(0), alert.getPoint().get(1)))
                    .cameraZoom(13.0).width(106)
                    .height(106)
                    .retina(true)
                    .attribution(false)
                    .logo(false)
                    .build();

            ((RequestBuilder) com.bumptech.glide.Glide.with(this.context).load(staticMap.url()
                    .toString())
                    .transform(new CenterCrop(), new RoundedCorners(20))).into((ImageView) this.itemView.findViewById(R.id.alertCellMap));

            AlertViewHolder holder = this;
            // The listener is replaced on every bind, so a recycled holder reports the alert it
            // shows now and not the one it first showed.
            this.itemView.setOnClickListener((android.view.View.OnClickListener) (v) -> onAlertClicked(holder, alert, v));
        }
    }
}
