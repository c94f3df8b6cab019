/*
 * Holds one trip row's views for TripListAdapter, looking them up once and setting their fonts
 * from TypefaceLoader. The trip id, duration and map button get the bold typeface, and the start
 * and end times get the regular one. The getters give the adapter direct access for binding text
 * and click listeners.
 */
package com.calsatra.push;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TripViewHolder extends RecyclerView.ViewHolder {
    private RelativeLayout tripListLayout;
    private TextView durationView;

    private TextView startTimeView;
    private TextView endTimeView;
    private TextView tripIdView;
    private TextView mapButton;

    /**
     * Each id must exist in the inflated layout, because setTypeface is called on every lookup
     * result right away and a missing view would throw NullPointerException.
     */
    public TripViewHolder(View view) {
        super(view);
        this.tripIdView = (TextView) view.findViewById(R.id.tvTripID);
        this.tripListLayout = (RelativeLayout) view.findViewById(R.id.rlTripList);
        this.tripIdView.setTypeface(TypefaceLoader.getBoldTypeface());
        this.startTimeView = (TextView) view.findViewById(R.id.tvTripStartTime);
        this.startTimeView.setTypeface(TypefaceLoader.getRegularTypeface());
        this.durationView = (TextView) view.findViewById(R.id.tvTripDuration);
        this.durationView.setTypeface(TypefaceLoader.getBoldTypeface());
        this.endTimeView = (TextView) view.findViewById(R.id.tvTripEndTime);
        this.endTimeView.setTypeface(TypefaceLoader.getRegularTypeface());
        this.mapButton = (TextView) view.findViewById(R.id.tvTripMapView);
        this.mapButton.setTypeface(TypefaceLoader.getBoldTypeface());
    }

    public final RelativeLayout getTripListLayout() {
        return this.tripListLayout;
    }

    public final TextView getDurationView() {
        return this.durationView;
    }

    public final TextView getEndTimeView() {
        return this.endTimeView;
    }

    public final TextView getTripIdView() {
        return this.tripIdView;
    }

    public final TextView getMapButton() {
        return this.mapButton;
    }

    public final TextView getStartTimeView() {
        return this.startTimeView;
    }
}
