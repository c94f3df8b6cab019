/*
 * Turns a stored number of seconds into one of the five poll intervals, then into a list position
 * with getIndex or a localized label with toString. Only the exact values 15, 30, 60, 120 and 180
 * are recognised; anything else is treated as 15 seconds. getIndex is the inverse of
 * IndexPollInterval.getSeconds, so the two convert between a setting's seconds and its position.
 */
package com.calsatra.push;

import android.content.Context;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import java.text.MessageFormat;

public final class SecondsPollInterval {
  /**
   * Not validated; any int is accepted.
   */
  private final int seconds;

  public SecondsPollInterval(int seconds) {
    this.seconds = seconds;
  }

  private PollInterval toPollInterval() {
      PollInterval pollInterval;
      int i = this.seconds;
      // Matching is exact, so 45 or 0 fall back to FifteenSec rather than the nearest interval.
      if (i == 15) {
        pollInterval = PollInterval.FifteenSec;
      } else if (i == 30) {
        pollInterval = PollInterval.ThirtySec;
      } else if (i == 60) {
        pollInterval = PollInterval.OneMin;
      } else if (i == 120) {
        pollInterval = PollInterval.TwoMin;
      } else if (i == 180) {
        pollInterval = PollInterval.ThreeMin;
      } else {
        pollInterval = PollInterval.FifteenSec;
      }
      return pollInterval;
  }

  /**
   * Example: 120 seconds gives TwoMin, then index 3; 45 seconds gives index 0. Feeding that index
   * to IndexPollInterval returns the original seconds only for the five recognised values.
   */
  public int getIndex() {
      int idx;
      PollInterval interval = toPollInterval();
      switch (interval) {
        case FifteenSec:
          idx = 0;
          break;
        case ThirtySec:
          idx = 1;
          break;
        case OneMin:
          idx = 2;
          break;
        case TwoMin:
          idx = 3;
          break;
        case ThreeMin:
          idx = 4;
          break;
        default:
          throw new NoWhenBranchMatchedException();
      }

      return idx;
  }

  @Override
  public boolean equals(Object obj) {
    if (this ==obj) {
      return true;
    }
    if (!(obj instanceof SecondsPollInterval)) {
      return false;
    } else {
      SecondsPollInterval other = (SecondsPollInterval) obj;
      // Compares raw seconds, so 45 and 15 are unequal even though both show as 15 seconds.
      return this.seconds == other.seconds;
    }
  }

  @Override
  public int hashCode() {
    return this.seconds;
  }

  @Override
  public String toString() {
      // Produces the same labels as IndexPollInterval.toString for the same interval and needs the
      // app context to be available.
      Context context = Smart24.getAppContext();
      String pi;
      PollInterval interval = toPollInterval();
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
