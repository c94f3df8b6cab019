/*
 * Turns a count of seconds into one of eleven reminder presets and presents it as a list position
 * or a localized label. Only exact preset counts match; every other value becomes FifteenMin, so
 * 45 and 900 seconds both show "15 minutes" and index 4. equals and hashCode compare raw seconds,
 * though, so those two intervals are unequal despite identical labels. toString reads unit words
 * from string resources through Smart24's app context.
 */
package com.calsatra.push;

import android.content.Context;

import java.text.MessageFormat;

import kotlin.NoWhenBranchMatchedException;

/** Interval preset selected by a count of seconds; unknown counts fall back to 15 minutes. */
public final class ReminderInterval {
  private final int seconds;

  public ReminderInterval(int seconds) {
    this.seconds = seconds;
  }

  private final ReminderPreset toIntervalUnit() {
    ReminderPreset preset;
    // Exact match only; 3599 seconds is not treated as an hour and falls to the default.
    switch (this.seconds) {
      case 60:
        preset = ReminderPreset.OneMin;
        break;
      case 120:
        preset = ReminderPreset.TwoMin;
        break;
      case 300:
        preset = ReminderPreset.FiveMin;
        break;
      case 600:
        preset = ReminderPreset.TenMin;
        break;
      case 1800:
        preset = ReminderPreset.HalfHour;
        break;
      case 3600:
        preset = ReminderPreset.OneHour;
        break;
      case 7200:
        preset = ReminderPreset.TwoHour;
        break;
      case 21600:
        preset = ReminderPreset.SixHour;
        break;
      case 43200:
        preset = ReminderPreset.TwelveHour;
        break;
      case 86400:
        preset = ReminderPreset.OneDay;
        break;
      default:
        // Fallback for every unlisted count, including zero and negative values.
        preset = ReminderPreset.FifteenMin;
    }

    return preset;
  }

  /**
   * Index follows the declared order of ReminderPreset, from 0 for OneMin to 10 for OneDay; for
   * example 1800 gives HalfHour and then 5.
   */
  public final int getUnitIndex() {
    int index;
    switch (this.toIntervalUnit()) {
      case OneMin:
        index = 0;
        break;
      case TwoMin:
        index = 1;
        break;
      case FiveMin:
        index = 2;
        break;
      case TenMin:
        index = 3;
        break;
      case FifteenMin:
        index = 4;
        break;
      case HalfHour:
        index = 5;
        break;
      case OneHour:
        index = 6;
        break;
      case TwoHour:
        index = 7;
        break;
      case SixHour:
        index = 8;
        break;
      case TwelveHour:
        index = 9;
        break;
      case OneDay:
        index = 10;
        break;
      default:
        // Each of the eleven presets has a branch, so this is reached only if the enum gains a
        // value without a matching case.
        throw new NoWhenBranchMatchedException();
    }

    return index;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof ReminderInterval)) {
      return false;
    } else {
      ReminderInterval that = (ReminderInterval) other;
      // Equality rests on raw seconds, not on the resolved preset.
      return this.seconds == that.seconds;
    }
  }

  @Override
  public int hashCode() {
    // Returns seconds directly, which keeps the hash consistent with equals.
    return this.seconds;
  }

  @Override
  public String toString() {
    // Needs the app context to be available whenever a label is built.
    Context context = Smart24.getAppContext();
    ReminderPreset presetUnit = this.toIntervalUnit();
    String timeLabel;
    switch (presetUnit) {
      case OneMin:
        // Counts of one use the singular minute or hour resource; the others use the plural.
        timeLabel = MessageFormat.format(
                        "1 {0}", context.getString(R.string.minute))
                    + "";
        break;
      case TwoMin:
        timeLabel =
            MessageFormat.format("2 {0}", context.getString(R.string.minutes))
                + "";
        break;
      case FiveMin:
        timeLabel =
            MessageFormat.format(
                    "5 {0}", context.getString(R.string.minutes))
                + "";
        break;
      case TenMin:
        timeLabel =
            MessageFormat.format(
                    "10 {0}",
                    context.getString(R.string.minutes))
                + "";
        break;
      case FifteenMin:
        timeLabel =
            MessageFormat.format(
                    "15 {0}",
                    context.getString(R.string.minutes))
                + "";
        break;
      case HalfHour:
        timeLabel =
            MessageFormat.format(
                    "30 {0}",
                    context.getString(R.string.minutes))
                + "";
        break;
      case OneHour:
        timeLabel = MessageFormat.format("1 {0}", context.getString(R.string.hour)) + "";
        break;
      case TwoHour:
        timeLabel =
            MessageFormat.format("2 {0}", context.getString(R.string.hours))
                + "";
        break;
      case SixHour:
        timeLabel =
            MessageFormat.format("6 {0}", context.getString(R.string.hours))
                + "";
        break;
      case TwelveHour:
        timeLabel =
            MessageFormat.format("12 {0}", context.getString(R.string.hours))
                + "";
        break;
      case OneDay:
        // One day is shown as 24 hours, not as a day unit.
        timeLabel =
            MessageFormat.format("24 {0}", context.getString(R.string.hours))
                + "";
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }

    String result = timeLabel;
    return result;
  }
}
