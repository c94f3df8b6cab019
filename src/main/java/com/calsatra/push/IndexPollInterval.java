/*
 * Turns a stored position 0 to 4 into one of the five poll intervals, then into seconds with
 * getSeconds or into a localized label with toString. Both go through indexToPollInterval, so an
 * out-of-range index behaves like index 0. It is the inverse of SecondsPollInterval, whose
 * getIndex gives the position for a seconds value.
 */
package com.calsatra.push;

import android.content.Context;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import java.text.MessageFormat;

public final class IndexPollInterval {
  /**
   * Not range-checked; any int is accepted.
   */
  private final int index;

  public IndexPollInterval(int i) {
    this.index = i;
  }

  /**
   * Positions 0 to 4 map in order to 15 s, 30 s, 1 min, 2 min and 3 min; any other value,
   * including negatives, falls back to FifteenSec. Example: 3 gives TwoMin and 9 gives FifteenSec.
   */
  private PollInterval indexToPollInterval() {
      PollInterval pollInterval;
      switch (this.index) {
        case 0:
          pollInterval = PollInterval.FifteenSec;
          break;
        case 1:
          pollInterval = PollInterval.ThirtySec;
          break;
        case 2:
          pollInterval = PollInterval.OneMin;
          break;
        case 3:
          pollInterval = PollInterval.TwoMin;
          break;
        case 4:
          pollInterval = PollInterval.ThreeMin;
          break;
        default:
          pollInterval = PollInterval.FifteenSec;
          break;
      }
      return pollInterval;
  }

  /**
   * Example: index 2 gives OneMin, then 60; index 7 gives 15.
   */
  public int getSeconds() {
      int s;
      PollInterval interval = indexToPollInterval();
      switch (interval) {
        case FifteenSec:
          s = 15;
          break;
        case ThirtySec:
          s = 30;
          break;
        case OneMin:
          s = 60;
          break;
        case TwoMin:
          s = 120;
          break;
        case ThreeMin:
          s = 180;
          break;
          default:
            throw new NoWhenBranchMatchedException();
      }

      return s;
  }

  @Override
  public boolean equals(Object obj) {
    if (this ==obj) {
      return true;
    }
    if (!(obj instanceof IndexPollInterval)) {
      return false;
    } else {
      IndexPollInterval other = (IndexPollInterval) obj;
      // Compares the raw index, so indexes 0 and 7 are unequal even though both mean 15 seconds.
      return this.index == other.index;
    }
  }

  @Override
  public int hashCode() {
    return this.index;
  }

  @Override
  public String toString() {
      // Needs the app context to be available; the unit words come from string resources, singular
      // for 1 minute and plural for 2 and 3.
      Context context = Smart24.getAppContext();
      String pi;
      PollInterval interval = indexToPollInterval();
      switch (interval) {
        case FifteenSec:
          pi = MessageFormat.format("15 {0}", context.getString(R.string.seconds));
          Intrinsics.checkNotNullExpressionValue(pi, "format(\"15 {0}\", context.getString(R.string.seconds))");
          break;
        case ThirtySec:
          pi = MessageFormat.format("30 {0}", context.getString(R.string.seconds));
          Intrinsics.checkNotNullExpressionValue(pi, "format(\"30 {0}\", context.getString(R.string.seconds))");
          break;
        case OneMin:
          pi = MessageFormat.format("1 {0}", context.getString(R.string.minute));
          Intrinsics.checkNotNullExpressionValue(pi, "format(\"1 {0}\", context.getString(R.string.minute))");
          break;
        case TwoMin:
          pi = MessageFormat.format("2 {0}", context.getString(R.string.minutes));
          Intrinsics.checkNotNullExpressionValue(pi, "format(\"2 {0}\", context.getString(R.string.minutes))");
          break;
        case ThreeMin:
          pi = MessageFormat.format("3 {0}", context.getString(R.string.minutes));
          Intrinsics.checkNotNullExpressionValue(pi, "format(\"3 {0}\", context.getString(R.string.minutes))");
          break;
        default:
          throw new NoWhenBranchMatchedException();
      }

      return pi;
  }
}
