/*
 * Lists recorded trips, each stored as a JSON string whose first feature's properties hold the
 * start and finish times, distance and speeds. Binding parses the string and shows a 1-based trip
 * title, the elapsed time, and tab-aligned started and finished lines. Both the row and its map
 * button open TripController, with the trip's coordinates, times, distance, speeds and drive
 * events as extras.
 */
package com.calsatra.push;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.TabStopSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.activity.TripController;
import com.calsatra.push.utils.AppUtils2;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TripListAdapter extends RecyclerView.Adapter<TripViewHolder> {
    private final ArrayList<String> tripDetails;
    private Context context;

    /**
     * The list is held by reference; a null list gives zero rows.
     */
    public TripListAdapter(Context context, ArrayList<String> tripDetails) {
        this.context = context;
        this.tripDetails = tripDetails;
    }

    /**
     * The map button and the row share the same action, and both pass the 1-based trip number.
     */
    private static final void onMapViewClicked(TripListAdapter adapter, int position, JSONObject jsonObject, String startTime, String endTime, View view) {
        adapter.openTripDetails(position + 1, jsonObject, startTime, endTime);
    }

    private static final void onTripRowClicked(TripListAdapter adapter, int position, JSONObject jsonObject, String startTime, String endTime, View view) {
        adapter.openTripDetails(position + 1, jsonObject, startTime, endTime);
    }

    /**
     * Every extra comes from features[0], read again for each key. A missing key throws
     * JSONException, which is printed, and the activity still starts with whatever extras were
     * added before the failure.
     */
    private final void openTripDetails(int position, JSONObject jsonObject, String startTime, String endTime) {
        // Built with the application context but started with the adapter's context.
        Intent intent = new Intent(Smart24.getAppContext(), TripController.class);
        try {
            intent.putExtra("position", position);
            intent.putExtra("way_points", jsonObject.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").toString());
            intent.putExtra("start_time", startTime);
            intent.putExtra("end_time", endTime);
            intent.putExtra("distance_meters", jsonObject.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("distance"));
            intent.putExtra("average_speed", jsonObject.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("average_speed"));
            intent.putExtra("max_speed", jsonObject.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("max_speed"));
            intent.putExtra("events", jsonObject.getJSONArray("features").getJSONObject(0).getJSONArray("drive_events").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(TripViewHolder tripViewHolder, int position) {
        ArrayList<String> trips = this.tripDetails;
        Object trip = trips.get(position);
        try {
            JSONObject jsonObject = new JSONObject((String) trip);
            String startTime = jsonObject.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("started_at");
            String endTime = jsonObject.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("finished_at");
            // The title is the trip string followed by position + 1, so position 0 shows number 1.
            tripViewHolder.getTripIdView().setText(MessageFormat.format("{0} {1}", new Object[]{this.context.getString(R.string.trip), Integer.valueOf(position + 1)}));
            tripViewHolder.getDurationView().setText(AppUtils2.formatElapsedTime(startTime, endTime));
            SpannableStringBuilder startedBuilder = new SpannableStringBuilder(this.context.getString(R.string.started) + "\t" + AppUtils2.formatDateTime(startTime));
            // A tab stop at 250 pixels lines up the dates after the labels; 33 is the
            // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE flag, applied over the whole text.
            startedBuilder.setSpan(new TabStopSpan.Standard(250), 0, startedBuilder.length(), 33);
            SpannableStringBuilder finishedBuilder = new SpannableStringBuilder(this.context.getString(R.string.finished) + "\t" + AppUtils2.formatDateTime(endTime));
            finishedBuilder.setSpan(new TabStopSpan.Standard(250), 0, finishedBuilder.length(), 33);
            tripViewHolder.getStartTimeView().setText(startedBuilder, TextView.BufferType.SPANNABLE);
            tripViewHolder.getEndTimeView().setText(finishedBuilder, TextView.BufferType.SPANNABLE);
            // Listeners capture this bind's parsed object and times, so clicks never re-parse the
            // string.
            tripViewHolder.getMapButton().setOnClickListener(view -> onMapViewClicked(this, position, jsonObject, startTime, endTime, view));
            tripViewHolder.getTripListLayout().setOnClickListener(view -> onTripRowClicked(this, position, jsonObject, startTime, endTime, view));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<String> trips = this.tripDetails;
        if (trips == null) {
            return 0;
        }
        return trips.size();
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with no parent, so RecyclerView supplies default layout params when it adds the
        // row.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trip_details_row, null);
        return new TripViewHolder(view);
    }
}
