/*
 * Marks one boundary of an insurance period as a data point: which period, which transition phase,
 * and when; the no-argument constructor leaves all three unset.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.SamplingPeriod;
import com.gallevo.sdk.detection.TransitionPhase;

/**
 * The start or end of an insurance period.
 */
public class InsurancePeriodEvent extends DataPoint {

  public SamplingPeriod insurancePeriod;
  public TransitionPhase transitionPhase;

  public InsurancePeriodEvent() {
  }

  public InsurancePeriodEvent(SamplingPeriod insurancePeriod, long timestamp,
      TransitionPhase transitionPhase) {
    this.insurancePeriod = insurancePeriod;
    this.timestamp = timestamp;
    this.transitionPhase = transitionPhase;
  }
}
