/*
 * Holds points in a deque kept in ascending timestamp order and bounded to a window measured back
 * from the newest point. addPoint inserts a late point by popping later points off the tail,
 * appending it, and pushing them back. It then drops head points earlier than the newest timestamp
 * minus the window. The range queries rely on this order to stop at the first point past the end,
 * and every method synchronizes on the buffer.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.Timestamped;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps data points ordered by timestamp within a time window and purges older points.
 */
public final class TimedPointBuffer<TDataPoint extends Timestamped> {
    private final ArrayDeque<TDataPoint> points;
    private final Class<TDataPoint> dataClass;
    private final int windowMillis;

    public TimedPointBuffer(int windowSeconds, Class<TDataPoint> clazz) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        this.dataClass = clazz;
        this.windowMillis = windowSeconds * 1000;
        this.points = new ArrayDeque<>();
    }

    public final synchronized List<TDataPoint> getPointsInRange(long start, long end) {
        return filterPoints(start, end, true, true);
    }

    /**
     * Returns points with startMillis <= timestamp <= endMillis. A false flag excludes points
     * exactly on that bound, so start 1000 with includeAtStart false skips a point at 1000.
     */
    public final synchronized List<TDataPoint> filterPoints(long startMillis, long endMillis, boolean includeAtStart, boolean includeAtEnd) {
        List<TDataPoint> filterList = new ArrayList<TDataPoint>();
        Iterator it = this.points.iterator();
        TDataPoint pt;
        while (it.hasNext()) {
            pt = (TDataPoint) it.next();
            Intrinsics.checkNotNullExpressionValue(pt, "pt");

            if (pt.getTimestamp() > endMillis) {
                break;
            }
            if (pt.getTimestamp() >= startMillis && (includeAtStart || pt.getTimestamp() != startMillis) && (includeAtEnd || pt.getTimestamp() != endMillis)) {
                filterList.add(pt);
            }
        }
        return filterList;
    }

    public final synchronized void clear() {
        this.points.clear();
    }

    public final synchronized void addPoint(TDataPoint dataPoint) {
        Timestamped last;
        if (dataPoint == null) {
            // A null point is dropped without changing the buffer.
            IllegalStateException ex = new IllegalStateException("Null datapoint: " + this.dataClass.getName());
            return;
        }

        // Points not earlier than the tail are appended directly, and equal timestamps go after
        // existing ones.
        if (dataPoint.getTimestamp() < ((last = points.peekLast()) != null ? last.getTimestamp() : 0L)) {
            ArrayList overflowList = new ArrayList(4);

            while (dataPoint.getTimestamp() < ((last = points.peekLast()) != null ? last.getTimestamp() : 0L)) {
                overflowList.add(points.removeLast());
            }
            points.add(dataPoint);

            // Popped points are pushed back in reverse of removal order, which restores ascending
            // order. For example, with 1000, 5000 and 12000 queued, adding 3000 pops 12000 and
            // 5000, appends 3000, then restores 5000 and 12000.
            for (int index = overflowList.size(); --index >= 0; ) {
                this.points.add((TDataPoint) overflowList.get(index));
            }

        } else {
            this.points.add(dataPoint);
        }

        long startTimestamp;
        // With a 10 second window, a newest point at 12000 gives a start of 2000, so 1000 is
        // removed and a point at exactly 2000 stays. The loop always ends because the newest point
        // lies within its own window.
        do {
            last = this.points.getLast();
            Intrinsics.checkNotNullExpressionValue(last, "points.last");

            startTimestamp = last.getTimestamp() - windowMillis;
            last = this.points.getFirst();
            Intrinsics.checkNotNullExpressionValue(last, "points.first");
            if (last.getTimestamp() >= startTimestamp) {
                break;
            }

            this.points.removeFirst();
        } while (true);

    }

    public final synchronized List<TDataPoint> snapshot() {
        return CollectionsKt.toList(points);
    }

    public final synchronized List<TDataPoint> reversedSnapshot() {
        return CollectionsKt.reversed(points);
    }

}
