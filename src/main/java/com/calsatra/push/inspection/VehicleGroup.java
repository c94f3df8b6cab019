/*
 * Groups a list of vehicles under a title and subtitle. getVehicles returns the same list
 * reference the constructor received, so changes made through either are shared.
 */
package com.calsatra.push.inspection;

import java.util.ArrayList;

public class VehicleGroup {
    private String title;
    private String subtitle;
    private ArrayList<Vehicle> vehicles;

    public VehicleGroup(String title, String subtitle, ArrayList<Vehicle> vehicles) {
        this.title = title;
        this.subtitle = subtitle;
        this.vehicles = vehicles;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Vehicle> getVehicles() {
        return vehicles;
    }
}
