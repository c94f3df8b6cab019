/*
 * Lists the eleven presets shortest first; ReminderInterval's indexes 0 to 10 follow this order.
 */
package com.calsatra.push;

/** Interval preset enumeration. */
public enum ReminderPreset {
  OneMin,
  TwoMin,
  FiveMin,
  TenMin,
  FifteenMin,
  HalfHour,
  OneHour,
  TwoHour,
  SixHour,
  TwelveHour,
  OneDay
}
