package com.gallevo.sdk;

/**
 * Insurance period a drive or point falls in. It travels in parcels by constant name.
 */
public enum InsurancePeriod {
  Period1,
  Period2,
  Period3
}
