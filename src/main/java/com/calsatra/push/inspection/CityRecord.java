/*
 * Holds one place as an immutable value: the constructor stores the five arguments as given and
 * each getter returns its field unchanged.
 */
package com.calsatra.push.inspection;

/**
 * A place of the geonames database: its name, position, ISO country code and population.
 */
public final class CityRecord {
    private final String name;
    private final double latitude;
    private final double longitude;
    private final String countryCode;
    private final int population;

    /**
     * No checks are made, so a null name or country code, or a coordinate or population out of
     * range, is kept as passed.
     */
    public CityRecord(String name, double latitude, double longitude, String countryCode, int population) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.countryCode = countryCode;
        this.population = population;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getPopulation() {
        return population;
    }
}
