/*
 * Builds, once per view model, an alphabetically sorted list of display names for every ISO
 * country code and hands that same list to callers.
 */
package com.calsatra.push.activity.incident;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public final class CountryListViewModel extends ViewModel {
    private List<String> countries;

    public CountryListViewModel() {
        this.countries = new ArrayList<String>();
        loadCountries();
    }

    private final void loadCountries() {
        String[] countryArray = Locale.getISOCountries();
        for (String country : countryArray) {
            Locale obj = new Locale("en-US", country);
            this.countries.add(obj.getDisplayCountry());
        }
        // Sorting uses plain string order, so names compare by character code and not by locale
        // collation.
        CollectionsKt.sort(this.countries);
    }

    public final List<String> getCountries() {
        return countries;
    }
}
