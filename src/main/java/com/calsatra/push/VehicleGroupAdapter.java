/*
 * Shows vehicle groups as rows, each holding the group name and a nested RecyclerView that lists
 * the group's vehicles through its own VehicleAdapter. The full list stays in vehicleGroups and
 * the shown list in filteredGroups; getItemCount and onBindViewHolder read only filteredGroups.
 * getFilter rebuilds every group with only the vehicles whose call sign, plate and type text
 * contains the query, and publishResults swaps that in and redraws. Filter runs performFiltering
 * on a worker thread and publishResults on the main thread.
 */
package com.calsatra.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.inspection.Vehicle;
import com.calsatra.push.inspection.VehicleGroup;

import java.util.ArrayList;

/**
 * Formats vehicle groups into vehicle group row layouts
 */
public class VehicleGroupAdapter extends RecyclerView.Adapter<VehicleGroupAdapter.VehicleGroupViewHolder> implements Filterable {

    private Context context;
    /**
     * The unfiltered source; the filter always reads from this and never changes it.
     */
    private ArrayList<VehicleGroup> vehicleGroups;

    /**
     * Starts as the same list object as vehicleGroups; after the first filter it is a separate
     * copy.
     */
    private ArrayList<VehicleGroup> filteredGroups;


    public VehicleGroupAdapter(Context context, ArrayList<VehicleGroup> vehicleGroups) {
        this.context = context;
        this.vehicleGroups = vehicleGroups;
        this.filteredGroups = vehicleGroups;
    }

    /**
     * Shows the name of a vehicle group and fills its nested list with the group's vehicles
     *
     * @param vehicleGroupViewHolder
     * @param position               of the row that contains a vehicle group
     */
    @Override
    public void onBindViewHolder(VehicleGroupViewHolder vehicleGroupViewHolder, int position) {
        VehicleGroup group = filteredGroups.get(position);
        vehicleGroupViewHolder.groupNameView.setText(group.getSubtitle());

        vehicleGroupViewHolder.vehiclesView.setHasFixedSize(true);
        vehicleGroupViewHolder.vehiclesView.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        vehicleGroupViewHolder.vehiclesView.setLayoutManager(linearLayoutManager);

        // A new adapter is made on every bind; the subtitle goes in as the group name and the
        // title as the hash that VehicleAdapter forwards to the details screen.
        VehicleAdapter vehicleAdapter = new VehicleAdapter(this.context, group.getVehicles(), group.getSubtitle(), group.getTitle());
        vehicleGroupViewHolder.vehiclesView.setLayoutManager(new LinearLayoutManager(this.context));
        // Holders are recycled, so the divider is added only once per nested list instead of once
        // per bind.
        if (vehicleGroupViewHolder.vehiclesView.getItemDecorationCount() == 0) {
            vehicleGroupViewHolder.vehiclesView.addItemDecoration(new DividerDecoration(this.context));
        }
        vehicleGroupViewHolder.vehiclesView.setAdapter(vehicleAdapter);
    }

    /**
     * Rendering the vehicle group row layout
     *
     * @param parent
     * @param viewType
     * @return VehicleGroupViewHolder
     */
    @Override
    public VehicleGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vehicleRow = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vehicle_group_row_layout, parent, false);
        return new VehicleGroupViewHolder(vehicleRow);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // If there's nothing to filter on, return the original data for your list
                if (charSequence == null || charSequence.length() == 0) {
                    results.values = vehicleGroups;
                    results.count = vehicleGroups.size();
                } else {
                    // Example: a vehicle with call sign A1, plate XY-12 and type Van becomes
                    // a1xy-12van. The query Y-1 matches, and so does 1xy, because the fields are
                    // joined without a separator. A null field is appended as the text null.
                    ArrayList<VehicleGroup> uhm = new ArrayList<>();
                    for (VehicleGroup group : vehicleGroups) {
                        ArrayList<Vehicle> argh = new ArrayList<>();
                        for (Vehicle vehicle : group.getVehicles()) {
                            String s = (vehicle.getCallSign() + vehicle.getPlateNumber() + vehicle.getType()).toLowerCase();
                            if (s.contains(charSequence.toString().toLowerCase()))
                                argh.add(vehicle);
                        }

                        // Every group is kept even when no vehicle matches, so the row count stays
                        // the same and an empty group still shows its name.
                        uhm.add(new VehicleGroup(group.getTitle(), group.getSubtitle(), argh));
                    }

                    results.values = uhm;
                    // count is set but publishResults reads only values.
                    results.count = uhm.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                ArrayList<VehicleGroup> hha = new ArrayList<>();

                // Copies the result into a new list, so an empty query leaves filteredGroups as a
                // copy of vehicleGroups rather than the same object.
                for (VehicleGroup group : (ArrayList<VehicleGroup>) filterResults.values) {
                    hha.add(group);
                }
                filteredGroups = hha;

                // Every row is rebound, which also builds a fresh VehicleAdapter for each visible
                // group.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredGroups.size();
    }

    class VehicleGroupViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView vehiclesView;
        private TextView groupNameView;

        VehicleGroupViewHolder(View vehicleGroupRowLayout) {
            super(vehicleGroupRowLayout);
            groupNameView = vehicleGroupRowLayout.findViewById(R.id.tvVehicleGroup);
            vehiclesView = vehicleGroupRowLayout.findViewById(R.id.rvVehicles);
        }
    }


}
