/*
 * A grid cell key that fetches railway transit data for a one-unit square starting at the cell's
 * coordinates. The cell itself comes from a GPS fix or from stored cell values. Each request is
 * sent with an empty JSON body "{}" and no extra headers. Results are stored through a
 * TransitGridStore.
 */
package com.gallevo.sdk.detection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GridKey;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class GisGrid extends GridKey {

    public static final Companion companion = new Companion(null);

    private final String urlFormat;
    /**
     * Width and height of the requested box in grid units; the far corner of the bbox is the cell
     * coordinate plus this value.
     */
    private final int boxSize;

    public GisGrid(GPS gps) {
        super(gps);
        Intrinsics.checkNotNullParameter(gps, "gps");
        this.urlFormat = "/v4/transit_detection?node_type=railway&bbox=%d,%d,%d,%d&response_type=cartesian";
        this.boxSize = 1;
    }

    /**
     * Rebuilds a key from grid coordinates and a timestamp; super receives null in place of a
     * body.
     */
    public GisGrid(long gridLat, long gridLong, long timestamp, byte[] body){
        super(gridLat,gridLong,timestamp,null);
        this.urlFormat = "/v4/transit_detection?node_type=railway&bbox=%d,%d,%d,%d&response_type=cartesian";
        this.boxSize = 1;
    }

    @Override
    public byte[] getBody() {
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "StandardCharsets.UTF_8");
        byte[] bytes = "{}".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    @Override
    protected String getEndpoint() {
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.US");
        Object[] objArr = new Object[4];
        objArr[0] = Long.valueOf(gridLong);
        objArr[1] = Long.valueOf(gridLat);
        objArr[2] = Long.valueOf(gridLong + this.boxSize);
        objArr[3] = Long.valueOf(gridLat + this.boxSize);
        String format = String.format(locale, this.urlFormat, Arrays.copyOf(objArr, objArr.length));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
        return format;
    }

    @Override
    protected String getType() {
        return "gis";
    }

    @Override
    public okhttp3.Headers getHeaders() {
        return null;
    }

    @Override
    protected BaseGridDataStore createStore(Context context, SQLiteDatabase database) {
        return new TransitGridStore(context, database);
    }

    @Override
    public String toString() {
        return "GisGrid{gridLat=" + gridLat + ", gridLong=" + gridLong + '}';
    }

    
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    
}
