/*
 * Shows threat reports as clickable rows, each with a circular gauge of its rate, the rate as text
 * and an underlined title. Each row is filled from the report at its position. A tap passes that
 * report to the callback given to the adapter, which every view holder shares.
 */
package com.calsatra.push.activity.incident;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.calsatra.push.ArimoRegularTextView;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.inspection.ThreatReportData;
import com.calsatra.push.utils.AppUtils;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ThreatReportAdapter extends RecyclerView.Adapter<ThreatReportAdapter.ThreatReportViewHolder> {
    private Context context;
    private List<ThreatReportData> threatReports;
    private final Function1<ThreatReportData, Unit> onItemClick;

    public ThreatReportAdapter(Context context, List<ThreatReportData> threatReportData, Function1<? super ThreatReportData, Unit> itemClick) {
        this.context = context;
        this.threatReports = threatReportData;
        this.onItemClick = (Function1<ThreatReportData, Unit>) itemClick;
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull ThreatReportAdapter.ThreatReportViewHolder holder, int position) {
        ThreatReportData threatReportData = threatReports.get(position);
        holder.bind(threatReportData);
    }

    @NonNull
    @NotNull
    @Override
    public ThreatReportAdapter.ThreatReportViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(com.calsatra.push.R.layout.incident_threat_report_cell, null);
        // Each holder is built with the adapter's one callback, so all rows report taps to the
        // same place.
        return new ThreatReportViewHolder(view, onItemClick);

    }

    @Override
    public int getItemCount() {
        // The row count equals the report count, so an empty list shows no rows.
        return threatReports.size();
    }

    public final static class ThreatReportViewHolder extends RecyclerView.ViewHolder {
        private final View containerView;
        private final Function1<ThreatReportData, Unit> onItemClick;

        public ThreatReportViewHolder(View containerView, Function1<? super ThreatReportData, Unit> itemClick) {
            super(containerView);
            this.containerView = containerView;
            this.onItemClick = (Function1<ThreatReportData, Unit>) itemClick;
        }


        /**
         * Every view is looked up again by id and rewritten on each bind, so nothing from an
         * earlier report remains on a recycled row; for example, a rate of 3 sets progress 60,
         * takes the bar color from the helper's color resource for 3 and shows the text 3.
         */
        public final void bind(final ThreatReportData threatReportData) {
            // The rate is shown on a scale where each point fills 20% of the circle.
            ((CircularProgressBar) itemView.findViewById(R.id.threatRateProgressBar)).setProgress(threatReportData.getRate() * 20);
            ((CircularProgressBar) itemView.findViewById(R.id.threatRateProgressBar)).setProgressBarColor(ContextCompat.getColor(Smart24.getAppContext(), AppUtils.helper.getIncidentRateColor(threatReportData.getRate())));
            ((ArimoRegularTextView) itemView.findViewById(R.id.threatRateText)).setText(String.valueOf(threatReportData.getRate()));
            ((ArimoRegularTextView) itemView.findViewById(R.id.threatTitleText)).setText(threatReportData.getTitle());
            ((ArimoRegularTextView) itemView.findViewById(R.id.threatTitleText)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // The listener is set anew on every bind, so a tap on a recycled row passes the report
            // bound now, not an earlier one.
            itemView.setOnClickListener(view -> onRowClicked(this, threatReportData, view));
        }

        /**
         * Forwards the tapped row's report to the callback stored in the given holder.
         */
        private final static void onRowClicked(ThreatReportViewHolder holder, ThreatReportData threatReportData, View it) {
            holder.onItemClick.invoke(threatReportData);
        }
    }

}
