package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

import java.util.ArrayDeque;

/**
 * Aligns the divergent timestamps of independently collected GPS data, Motion data, and
 * PhoneScreenTap data by maintaining distinct Queues for each data type. When receiving a
 * new data event, check the time for its peer at the head of each Queue. If at any point a
 * data point with a lower timestamp exists, forward it to the event callback. Complete the
 * alignment by forwarding all events from the lowest timestamp to the highest timestamp at
 * each Tick.
 */
public abstract class SensorEventSorter extends EventListener {

  /**
   * Initial capacities match the forced-emit limits of 8, 40 and 20.
   */
  private final ArrayDeque<GPS> gpsQueue;
  private final ArrayDeque<Motion> motionQueue;
  private final ArrayDeque<PhoneScreenTap> tapQueue;

  protected SensorEventSorter(DataStore database, long fakeTripId, boolean isPartialTrip) {
    super(database, fakeTripId, isPartialTrip);
    gpsQueue = new ArrayDeque<>(8);
    motionQueue = new ArrayDeque<>(40);
    tapQueue = new ArrayDeque<>(20);
  }

  abstract public void onTimeReached(long tillTime);

  abstract public void onGpsPoint(GPS gps);

  abstract public void onMotionPoint(Motion motion);

  abstract public void onTapPoint(PhoneScreenTap phoneScreenTap);

  @Override
  public void onTick(long epoch) {
    // Drains every queue in timestamp order before reporting that the tick time was reached.
    while (!gpsQueue.isEmpty() || !tapQueue.isEmpty() || !motionQueue.isEmpty()) {
      long gpsTime = Long.MAX_VALUE;
      long tapTime = Long.MAX_VALUE;
      long motionTime = Long.MAX_VALUE;

      if (gpsQueue.peekFirst() != null) {
        gpsTime = gpsQueue.peekFirst().timestamp;
      }

      if (tapQueue.peekFirst() != null) {
        tapTime = tapQueue.peekFirst().timestamp;
      }

      if (motionQueue.peekFirst() != null) {
        motionTime = motionQueue.peekFirst().timestamp;
      }

      if (gpsTime == motionTime && motionTime == tapTime && gpsTime == Long.MAX_VALUE) {
        break;
      }

      // On equal timestamps GPS goes first, then taps, then motion.
      if (gpsTime <= tapTime) {
        if (gpsTime <= motionTime) {
          onGpsPoint(gpsQueue.pollFirst());
        } else if (motionTime != Long.MAX_VALUE) {
          onMotionPoint(motionQueue.pollFirst());
        }
      } else if (tapTime <= motionTime) {
        onTapPoint(tapQueue.pollFirst());
      } else if (motionTime != Long.MAX_VALUE) {
        onMotionPoint(motionQueue.pollFirst());
      }
    }

    onTimeReached(epoch);
  }

  @Override
  public void onGps(GPS gps) {
    gpsQueue.addLast(gps);

    flushReadyEvents();

    // A full queue forces out its oldest point even without its peers. Ordering across types can
    // then break, for example when an older tap arrives afterwards.
    if (gpsQueue.size() >= 8) {
      onGpsPoint(gpsQueue.pollFirst());
    }
  }

  @Override
  public void onMotion(Motion motion) {
    motionQueue.addLast(motion);

    flushReadyEvents();

    if (motionQueue.size() >= 40) {
      onMotionPoint(motionQueue.pollFirst());
    }
  }

  @Override
  public void onPhoneScreenTap(PhoneScreenTap phoneScreenTap) {
    tapQueue.addLast(phoneScreenTap);

    flushReadyEvents();

    if (tapQueue.size() >= 20) {
      onTapPoint(tapQueue.pollFirst());
    }
  }

  private void flushReadyEvents() {
    // Emits only while every queue has a head, because a peer that arrives later might still be
    // older.
    while (!gpsQueue.isEmpty() && !tapQueue.isEmpty() && !motionQueue.isEmpty()) {
      GPS gps = gpsQueue.peekFirst();
      if (gps == null) {
        break;
      }
      PhoneScreenTap tap = tapQueue.peekFirst();
      if (tap == null) {
        break;
      }
      Motion motion = motionQueue.peekFirst();
      if (motion == null) {
        break;
      }
      if (gps.timestamp <= tap.timestamp && gps.timestamp <= motion.timestamp) {
        gpsQueue.removeFirst();
        onGpsPoint(gps);
      } else if (tap.timestamp <= motion.timestamp) {
        tapQueue.removeFirst();
        onTapPoint(tap);
      } else {
        motionQueue.removeFirst();
        onMotionPoint(motion);
      }
    }
  }
}
