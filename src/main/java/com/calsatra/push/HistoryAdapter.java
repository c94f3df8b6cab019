package com.calsatra.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.inspection.PagedItems;

import java.util.ArrayList;

/**
 * The inspection history by status: one section per page (1 pending, 2 not yet uploaded, 4
 * uploaded) with its inspections listed by HistoryItemAdapter.
 */
public final class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.PageViewHolder> {
    private final Context context;
    private final ArrayList<PagedItems> pages;

    public HistoryAdapter(Context context, ArrayList<PagedItems> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_history_page, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        PagedItems page = pages.get(position);
        switch (page.getPageIndex()) {
            case 1:
                holder.titleView.setText(R.string.history_pending);
                break;
            case 4:
                holder.titleView.setText(R.string.history_uploaded);
                break;
            default:
                holder.titleView.setText(R.string.history_not_uploaded);
        }
        holder.itemsView.setAdapter(new HistoryItemAdapter(context, page.getItems()));
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    static final class PageViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final RecyclerView itemsView;

        PageViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tvHistoryPageTitle);
            itemsView = view.findViewById(R.id.rvHistoryPage);
            itemsView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        }
    }
}
