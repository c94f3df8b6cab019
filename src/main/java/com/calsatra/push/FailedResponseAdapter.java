package com.calsatra.push;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.inspection.TaggedValues;

import java.util.ArrayList;

/**
 * The failed items of an inspection, one row per tag: the tag's title in its colour with the
 * response it asks for, then the questions that failed under it.
 */
public final class FailedResponseAdapter extends RecyclerView.Adapter<FailedResponseAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<TaggedValues> failedItems;

    public FailedResponseAdapter(Context context, ArrayList<TaggedValues> failedItems) {
        this.context = context;
        this.failedItems = failedItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.failed_response_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TaggedValues item = failedItems.get(position);
        holder.tagView.setText(item.getTag().getTitle());
        holder.tagView.setTextColor(item.getTag().getColorValue());
        holder.responseView.setText(item.getTag().getFailResponse());
        holder.itemsView.setText(TextUtils.join("\n", item.getValue()));
    }

    /**
     * A missing list shows no rows.
     */
    @Override
    public int getItemCount() {
        return failedItems == null ? 0 : failedItems.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tagView;
        final TextView responseView;
        final TextView itemsView;

        ViewHolder(View view) {
            super(view);
            tagView = view.findViewById(R.id.tvFailedTag);
            responseView = view.findViewById(R.id.tvFailedResponse);
            itemsView = view.findViewById(R.id.tvFailedItems);
        }
    }
}
