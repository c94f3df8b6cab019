/*
 * Reads city rows from a SQLite database that SQLiteAssetHelper opens under the name geoname.jet
 * at schema version 1. queryCitiesInBounds selects cities inside a latitude band and inside either
 * of two longitude ranges, with population above a floor. It returns them as CityRecord values in
 * a Hashtable keyed by Integer 0, 1, 2… in cursor order, or an empty table when nothing matches.
 */
package com.calsatra.push.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calsatra.push.inspection.CityRecord;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.Hashtable;

/**
 * Queries city records from the `geoname.jet` SQLite database.
 */
public class GeoNameDatabase extends SQLiteAssetHelper {

    public GeoNameDatabase(Context context) {
        super(context, "geoname.jet", null, 1);
    }

    /**
     * A row matches when its longitude falls in either range. For example, ranges 170..180 and
     * -180..-170 together cover a box that crosses the 180th meridian.
     */
    public Hashtable queryCitiesInBounds(double minLatitude, double maxLatitude,
                                         double minLongitude1, double maxLongitude1,
                                         double minLongitude2, double maxLongitude2,
                                         int minPopulation)
    {
        Hashtable mirrorRecords = new Hashtable();
        SQLiteDatabase db = this.getReadableDatabase();

        // Latitude and longitude bounds are inclusive, but population must be strictly greater
        // than minPopulation. The OR sits inside its own parentheses, so the latitude and
        // population tests apply to both longitude ranges.
        String sql = "SELECT City, Latitude, Longitude, Country, Population FROM Geoname where " +
                "((Latitude >= " + minLatitude + " AND Latitude <= " + maxLatitude + ")) AND " +
                "(Longitude >= " + minLongitude1 + " AND Longitude <= " + maxLongitude1 + " OR " +
                "(Longitude >= " + minLongitude2 + " AND Longitude <= " + maxLongitude2 + ")) " +
                "and Population > " + minPopulation ;

        Cursor cur = db.rawQuery(sql, null);

        if (null != cur ) {
            try {
                if (cur.moveToFirst()) {
                    // Keys are boxed Integers, so lookups must use Integer keys rather than longs
                    // or strings.
                    int index = 0;
                    do {
                        String city = cur.getString(0);
                        double latitude = cur.getDouble(1);
                        double longitude = cur.getDouble(2);
                        String country = cur.getString(3);
                        int population = cur.getInt(4);

                        CityRecord record = new CityRecord(city, latitude, longitude, country, population);
                        mirrorRecords.put(index, record);
                        index += 1;
                    } while (cur.moveToNext());
                }
            } finally {
                // The database is closed as well as the cursor, even if reading a row throws. The
                // next call reopens it through getReadableDatabase.
                cur.close();
                db.close();
            }
        }
        return mirrorRecords;
    }
}
