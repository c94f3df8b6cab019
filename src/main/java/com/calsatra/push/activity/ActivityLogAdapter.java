/*
 * Shows activity log entries grouped into sections in a RecyclerView, laying out each section as
 * one header row followed by its entries. Every position lookup walks the sections in order and
 * advances by size plus one per section, so getItemCount, getItemViewType, getHeaderText and
 * getActivityAt share one flat layout and must stay in step. Each header is labelled Today,
 * Yesterday, or a weekday and long date, taken from the section's first entry. Each entry row
 * shows an icon, an HH:mm time and a message.
 */
package com.calsatra.push.activity;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.R;
import com.calsatra.push.inspection.ActivityLog;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;

/**
 * {@link RecyclerView.Adapter} that displays the activity log. The list of
 * activities is split into sections, each with a header. The header data is
 * determined by the first activity in a section.
 */
public final class ActivityLogAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {
    /**
     * Outer list order is display order, and each inner list is one section under a single header.
     * The constructor keeps the caller's list itself, so any later change to it needs a notify
     * call before the RecyclerView sees it.
     */
    private final java.util.ArrayList<java.util.ArrayList<ActivityLog>> sections;
    /**
     * Yields the weekday name followed by a comma and a space, such as "Monday, ", which
     * getHeaderText puts before the long date.
     */
    private final java.text.SimpleDateFormat dayFormat;
    /**
     * Long date style in the default locale, used as the date part of headers older than
     * yesterday.
     */
    private final java.text.DateFormat dateFormat;
    private final android.content.Context context;

    /**
     * The Kotlin check throws if dataSource is null.
     */
    public ActivityLogAdapter(java.util.ArrayList<java.util.ArrayList<ActivityLog>> dataSource) {
        super();
        Intrinsics.checkNotNullParameter(dataSource, "dataSource");
        sections = dataSource;
        dayFormat = new java.text.SimpleDateFormat("EEEE, ");
        dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, java.util.Locale.getDefault());
        context = com.calsatra.push.Smart24.getAppContext();
    }

    /**
     * Returns the label for the header at pos, or null when pos is not a header position. It steps
     * startHeaderPos through each section's header index, so with section sizes 2 and 3 the
     * headers sit at 0 and 3. The label is built from the first entry of the matching section.
     */
    private String getHeaderText(int pos) {
        int headerSec = 0;
        int startHeaderPos = 0;

        for (java.util.ArrayList<ActivityLog> section : sections) {
            if (startHeaderPos == pos) {
                ActivityLog headerLog = sections.get(headerSec).get(0);
                // The timestamp is treated as seconds and scaled to milliseconds for DateUtils and
                // Date.
                long headerLogTime = headerLog.getTimestamp() * 1000L;

                if (DateUtils.isToday(headerLogTime)) {
                    return context.getString(R.string.today);
                } else if (DateUtils.isToday(headerLogTime + 24 * 60 * 60 * 1000)) {
                    return context.getString(R.string.yesterday);
                } else {
                    // Older entries get the weekday prefix joined to the long date.
                    return Intrinsics.stringPlus(
                            dayFormat.format(new java.util.Date(headerLogTime)),
                            dateFormat.format(new java.util.Date(headerLogTime)));
                }
            }

            headerSec++;
            // Skips this section's header and all of its entries to reach the next header
            // position.
            startHeaderPos += section.size() + 1;
        }

        return null;
    }

    /**
     * Maps a flat position to its entry, or returns null when pos is past the last entry. A
     * section is skipped while pos lies beyond its last entry at headerPos + size; otherwise the
     * entry index is pos minus headerPos minus one. With sizes 2 and 3, pos 5 skips section 0
     * because 5 > 2, moves headerPos to 3, then returns index 5 - 3 - 1 = 1 of section 1.
     */
    private ActivityLog getActivityAt(int pos) {
        int sec = 0;
        int headerPos = 0;

        for (java.util.ArrayList<ActivityLog> section : sections) {
            if (pos > headerPos + section.size()) {
                headerPos += section.size() + 1;
                sec++;
            } else {
                return sections.get(sec).get(pos - headerPos - 1);
            }
        }

        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;

        for (java.util.ArrayList<ActivityLog> section : sections) {
            // Each section counts its entries plus one header row, so sizes 2 and 3 give 7.
            count += section.size() + 1;
        }

        return count;
    }

    /**
     * Returns 1 for header positions and 2 for entries. It walks the header positions in order: a
     * header equal to pos means a header row, while passing pos first or running out of sections
     * means an entry. onCreateViewHolder treats exactly the value 1 as a header.
     */
    @Override
    public int getItemViewType(int pos) {
        int headerPos = 0;

        for (java.util.ArrayList<ActivityLog> section : sections) {
            if (headerPos == pos) {
                return 1;
            }

            if (headerPos > pos) {
                return 2;
            }

            headerPos += section.size() + 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder,
            int pos) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        // The holder's class, not the view type number, decides how pos is bound.
        LogHeaderViewHolder headerHolder = holder instanceof LogHeaderViewHolder
                ? (LogHeaderViewHolder) holder : null;

        if (headerHolder != null) {
            String headerText = getHeaderText(pos);

            if (headerText != null) {
                headerHolder.setHeaderText(headerText);
            }

            // Returning here keeps a header holder from falling through to entry binding.
            return;
        }

        LogItemViewHolder itemHolder = holder instanceof LogItemViewHolder
                ? (LogItemViewHolder) holder : null;

        if (itemHolder != null) {
            ActivityLog activity = getActivityAt(pos);

            if (activity != null) {
                itemHolder.bind(activity);
            }
        }
    }

    /**
     * View type 1 inflates the header layout, and any other value inflates the entry layout.
     * attachToRoot is false because the RecyclerView attaches item views itself.
     */
    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(
            android.view.ViewGroup parent,
            int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        if (viewType == 1) {
            android.view.View view = android.view.LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_activity_log_header, parent, false);

            Intrinsics.checkNotNullExpressionValue(view, "view");
            return new LogHeaderViewHolder(view);
        }

        android.view.View view = android.view.LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_activity_log_item, parent, false);

        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new LogItemViewHolder(view);
    }

    /**
     * Holds the header row's text view, looked up once when the holder is created.
     */
    public static final class LogHeaderViewHolder
            extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        private final TextView headerView;

        public LogHeaderViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(R.id.tv_activity_log_header);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tv_activity_log_header)");
            headerView = (TextView) findViewById;
        }

        public final void setHeaderText(String text) {
            Intrinsics.checkNotNullParameter(text, "text");
            headerView.setText(text);
        }
    }

    /**
     * Caches the entry row's icon, time and message views so that bind only sets their contents.
     */
    public static final class LogItemViewHolder
            extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        private final android.widget.ImageView iconView;
        private final TextView timeView;
        private final TextView descView;
        private final android.content.Context context;
        private final java.text.SimpleDateFormat timeFormat;

        public LogItemViewHolder(View itemView) {
            super(itemView);

            Intrinsics.checkNotNullParameter(itemView, "itemView");

            View findViewById = itemView.findViewById(R.id.iv_activity_log);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.iv_activity_log)");
            iconView = (android.widget.ImageView) findViewById;

            View findViewById2 = itemView.findViewById(R.id.tv_activity_log_time);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tv_activity_log_time)");
            timeView = (TextView) findViewById2;

            View findViewById3 = itemView.findViewById(R.id.tv_activity_log_desc);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.tv_activity_log_desc)");
            descView = (TextView) findViewById3;

            context = com.calsatra.push.Smart24.getAppContext();

            // HH:mm in the default locale gives 24-hour times such as 14:05.
            timeFormat = new SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        }

        /**
         * Loads the drawable for the entry's icon resource through the app context. It formats the
         * timestamp, read as seconds and scaled to milliseconds, as HH:mm, then sets the message
         * text.
         */
        public final void bind(ActivityLog activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            android.graphics.drawable.Drawable icon = androidx.core.content.ContextCompat.getDrawable(context, activity.getIconRes());
            iconView.setImageDrawable(icon);

            String time = timeFormat.format(new java.util.Date(activity.getTimestamp() * 1000L));
            timeView.setText(time);
            descView.setText(activity.getMessage());
        }
    }
}
