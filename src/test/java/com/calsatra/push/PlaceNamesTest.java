package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The nearest place names shown with the location and the inspections, from the geoname database.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceNamesTest {
    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void theNearestPlaceIsNamedWithItsDistanceAndCountry() {
        Locale.setDefault(Locale.UK);
        String name = AppUtils2.getNearestPlaceName(at(48.80, 2.30));
        assertTrue(name, name.matches("7\\.\\d km from Paris, France"));
    }

    @Test
    public void placesAcrossTheDateLineAreFound() {
        Locale.setDefault(Locale.UK);
        // just west of the date line: Suva (Fiji) is east of it and the nearest place
        assertTrue(AppUtils2.getNearestPlaceName(at(-18.3, -179.9)).contains("Suva, Fiji"));
        LocationHandler.lastLocation = at(-18.3, -179.9);
        assertEquals("Fiji", AppUtils.helper.getCurrentCountry());
    }

    @Test
    public void aPlaceFartherThan65KmIsFoundWhenItIsTheNearest() {
        Locale.setDefault(Locale.UK);
        // in the Aisne: the first box that holds any place holds Paris (139 km) and Brussels (125 km)
        String name = AppUtils2.getNearestPlaceName(at(49.95, 3.3));
        assertTrue(name, name.matches("12\\d\\.\\d km from Brussels, Belgium"));
        LocationHandler.lastLocation = at(49.95, 3.3);
        assertEquals("Belgium", AppUtils.helper.getCurrentCountry());
    }
}
