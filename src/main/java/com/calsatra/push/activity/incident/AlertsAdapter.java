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
import com.calsatra.push.ResourceIds;
import com.calsatra.push.inspection.Alerts;

import h.b0.d.o_2;

import java.util.List;

/**
 * Lists alerts as cells, each with a small static map. Clicking a cell passes its alert to the
 * itemClick callback.
 */
public final class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> {
    private Context context;
    private List<Alerts> alerts;
    private final h.b0.c.l_2<Alerts, h.v> onItemClick;

    public AlertsAdapter(Context context, List<Alerts> alerts, h.b0.c.l_2<? super Alerts, h.v> itemClick) {
        super();
        o_2.e(context, "context");
        o_2.e(alerts, "alerts");
        o_2.e(itemClick, "itemClick");

        this.context = context;
        // The given list is kept as is. Changes to it show only after notifyDataSetChanged, for
        // example through updateAlerts.
        this.alerts = alerts;
        this.onItemClick = (h.b0.c.l_2<Alerts, h.v>) itemClick;
    }

    public final void updateAlerts(List<Alerts> newAlerts) {
        o_2.e(newAlerts, "newAlerts");
        alerts = newAlerts;
        // Swaps the whole list, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        o_2.e(holder, "holder");
        holder.bind(alerts.get(position));
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        o_2.e(viewGroup, "viewGroup");
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.incident_alert_cell, null);
        Context cellContext = context;
        o_2.d(view, "view");
        h.b0.c.l_2<Alerts, h.v> itemClick = onItemClick;
        return new AlertViewHolder(cellContext, view, itemClick);
    }

    @Override
    public int getItemCount() {
        return this.alerts.size();
    }

    public static final class AlertViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final View containerView;
        private final h.b0.c.l_2<Alerts, h.v> onItemClick;

        public AlertViewHolder(Context context, View containerView, h.b0.c.l_2<? super Alerts, h.v> itemClick) {
            super(containerView);
            o_2.e(context, "context");
            o_2.e(containerView, "containerView");
            o_2.e(itemClick, "itemClick");

            this.context = context;
            this.containerView = containerView;
            this.onItemClick = (h.b0.c.l_2<Alerts, h.v>) itemClick;
        }

        private static void onAlertClicked(AlertViewHolder self, Alerts clickedAlert, View v) {
            o_2.e(self, "this$0");
            o_2.e(clickedAlert, "$this_with");

            self.onItemClick.i(clickedAlert);
        }

        /**
         * Holders are reused, so the texts, the map and the click target are all set anew on each
         * bind.
         */
        public final void bind(Alerts alert) {
            o_2.e(alert, "alert");

            ArimoBoldTextView titleView = this.itemView.findViewById(ResourceIds.alertCellTitle);
            titleView.setText(alert.getTitle());

            String timeLocation = alert.getWhen().getLabel() + ", " + alert.getGeography().getLabel();
            ((ArimoRegularTextView) this.itemView.findViewById(ResourceIds.alertCellLocation)).setText(timeLocation);

            ((ArimoRegularTextView) this.itemView.findViewById(ResourceIds.alertCellRiskType))
                    .setText(alert.getRiskType().getLabel());

            ((ArimoRegularTextView) this.itemView.findViewById(ResourceIds.alertCellDescription))
                    .setText(alert.getDetail());

            // Element 0 of getPoint is used as longitude and element 1 as latitude. A new map
            // request is made on every bind.
            d.h.b.a.a.b_2 staticMap = d.h.b.a.a.b_2.e().a(this.context.getString(R.string.accessToken))
                    .q("light-v10")
                    .i(Point.fromLngLat(alert.getPoint().get(0), alert.getPoint().get(1)))
                    .j(13.0).s(106)
                    .k(106)
                    .n(true)
                    .b(false)
                    .l(false)
                    .e();

            ((RequestBuilder) com.bumptech.glide.Glide.with(this.context).load(staticMap.u()
                    .toString())
                    .m0(new com.bumptech.glide.load.r.d.i_2(), new com.bumptech.glide.load.r.d.y(20))).into((ImageView) this.itemView.findViewById(ResourceIds.alertCellMap));

            AlertViewHolder holder = this;
            // The listener captures the alert bound now, so a recycled holder reports its current
            // alert rather than an earlier one.
            this.itemView.setOnClickListener((android.view.View.OnClickListener) (v) -> onAlertClicked(holder, alert, v));
        }
    }
}
