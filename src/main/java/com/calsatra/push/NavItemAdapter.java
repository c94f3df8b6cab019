/*
 * Shows a list of NavItem entries as RecyclerView rows. onCreateViewHolder inflates nav_row_item,
 * and the holder looks up its text and icon views once. onBindViewHolder then copies the label and
 * icon of the item at the given position into them.
 */
package com.calsatra.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class NavItemAdapter extends RecyclerView.Adapter<NavItemAdapter.NavItemViewHolder>  {

    private final LayoutInflater inflater;
    /**
     * The constructor always replaces this empty default; passing null makes getItemCount throw.
     */
    private List<NavItem> items = Collections.emptyList();

    public NavItemAdapter(Context context, List<NavItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }
    @Override
    public NavItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.nav_row_item, parent, false);
        return new NavItemViewHolder(view);
    }
    @Override
    public void onBindViewHolder(NavItemViewHolder holder, int position) {
        // position comes from RecyclerView and must be below getItemCount.
        NavItem c = items.get(position);
        holder.nameView.setText(c.label);
        holder.iconView.setImageResource(c.iconRes);

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class NavItemViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        ImageView iconView;

        NavItemViewHolder(View violationRow) {
            super(violationRow);
            nameView = (TextView) violationRow.findViewById(R.id.nav_item_text);
            iconView = (ImageView) violationRow.findViewById(R.id.nav_item_icon);
        }
    }
}
