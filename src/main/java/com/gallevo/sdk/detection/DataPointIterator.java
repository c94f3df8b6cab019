/*
 * Pages through a DataStore time range. The constructor loads the first page, and hasNext loads
 * the next page once the current one is used up, starting one past the last point's timestamp.
 * next reads only the current page, so callers must call hasNext before each next. Subclasses can
 * override shouldSkip to drop points, and hasNext steps past them.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.DataPoint;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over DataPoints from the datastore, fetching them in batches of at most
 * {@code limit} points until {@code endTime} is reached.
 */
public class DataPointIterator<T extends DataPoint> implements Iterator<T> {

    private int index = 0;
    private final DataStore datastore;
    private final Class<T> type;
    private final long endTime;
    private final int limit;
    /**
     * Current page; it is null when the datastore returned null, and then hasNext is false.
     */
    private List<T> points;

    public DataPointIterator(DataStore datastore,
                             Class<T> type,
                             long startTime,
                             long endTime,
                             int limit) {
        this.datastore = datastore;
        this.type = type;
        this.endTime = endTime;
        this.limit = limit;
        this.points = datastore.getDataPoints(type, startTime, endTime, limit);
    }

    private boolean hasMoreData() {
        if (points == null) {
            return false;
        }

        // Refills only when the page is used up and was not empty, so an empty page ends
        // iteration. If the new start is not below endTime, the old page stays with index at its
        // end and this returns false.
        if ((index == points.size()) && (!points.isEmpty())) {
            long startTime = 1L + points.get(points.size() - 1).timestamp;
            if (startTime < endTime) {
                this.points = datastore.getDataPoints(type, startTime, endTime, limit);
                index = 0;
            }
        }
        return index < points.size();
    }

    /**
     * Size of the current page only, not of the whole range.
     */
    public int size() {
        return points != null ? points.size() : 0;
    }

    protected boolean shouldSkip(T point) {
        return false;
    }

    @Override
    public T next() {
        if (index >= points.size()) {
            throw new NoSuchElementException("No datapoint to iterate");
        }
        T point = points.get(index);
        index++;
        return point;
    }

    @Override
    public boolean hasNext() {
        while (hasMoreData() && shouldSkip(points.get(index))) {
            index++;
        }
        return hasMoreData();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not supported when iterating datastore");
    }
}
