/*
 * Shows one vehicle group's vehicles as rows of call sign, plate number and type, and opens the
 * details screen for a tapped row. VehicleGroupAdapter creates one per group row, passing the
 * group's subtitle as vehicleGroup and its title as hash; both are forwarded unchanged as intent
 * extras. The context must be a VehiclesController activity, which supplies the pending flag and
 * starts the details activity.
 */
package com.calsatra.push;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.activity.VehicleDetailsController;
import com.calsatra.push.activity.VehiclesController;
import com.calsatra.push.inspection.Vehicle;

import java.util.ArrayList;

/**
 * Formats vehicle data into vehicle row layouts
 */
public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder> {

    private String vehicleGroup;
    private String hash;
    private ArrayList<Vehicle> vehicles;
    private VehiclesController controller;


    VehicleAdapter(Context context, ArrayList<Vehicle> vehicles, String vehicleGroup, String hash) {
        // Throws ClassCastException if the context is not a VehiclesController.
        this.controller = (VehiclesController) context;
        this.hash = hash;
        this.vehicleGroup = vehicleGroup;
        this.vehicles = vehicles;
    }

    class VehicleViewHolder extends RecyclerView.ViewHolder {
        private TextView callSignView, plateNumberView, typeView;
        private LinearLayout rowLayout;

        VehicleViewHolder(View vehicleRowLayout) {
            super(vehicleRowLayout);
            callSignView = vehicleRowLayout.findViewById(R.id.tvVehicleCallSign);
            plateNumberView = vehicleRowLayout.findViewById(R.id.tvVehiclePlateNumber);
            typeView = vehicleRowLayout.findViewById(R.id.tvVehicleType);
            rowLayout = vehicleRowLayout.findViewById(R.id.llVehicleRow);
        }
    }

    private void openVehicleDetails(Vehicle v, View root) {
        Intent i = new Intent(controller, VehicleDetailsController.class);
        // is_pending reflects whether the controller has history enabled at tap time, not at bind
        // time.
        i.putExtra("is_pending", controller.getHistoryEnabled());
        i.putExtra("hash", hash);
        i.putExtra("vehicle", v);
        i.putExtra("vehicle_group", vehicleGroup);
        controller.startActivity(i);
    }

    /**
     * Takes vehicle data and creates a visible vehicle data row. Using onClick listeners to direct
     * the user to the details of a selected vehicle
     *
     * @param vehicleViewHolder
     * @param position
     */
    @Override
    public void onBindViewHolder(VehicleViewHolder vehicleViewHolder, int position) {
        Vehicle vehicle = vehicles.get(position);
        vehicleViewHolder.callSignView.setText(vehicle.getCallSign());
        vehicleViewHolder.plateNumberView.setText(vehicle.getPlateNumber());
        vehicleViewHolder.typeView.setText(vehicle.getType());
        // The listener captures this position's vehicle; rebinding a recycled holder replaces it.
        vehicleViewHolder.rowLayout.setOnClickListener(v -> openVehicleDetails(vehicle, v));
    }

    /**
     * Rendering the vehicle row layout
     *
     * @param parent
     * @param viewType
     * @return VehicleViewHolder
     */
    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, leaving attachment to
        // RecyclerView.
        View vehicleRow = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vehicle_row_layout, parent, false);
        return new VehicleViewHolder(vehicleRow);
    }


    @Override
    public int getItemCount() {
        // Counts the list passed at construction, so later changes to it show only after the
        // adapter is notified.
        return vehicles.size();
    }

}
