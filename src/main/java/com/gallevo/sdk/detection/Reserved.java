/*
 * Declares an empty public class with no fields or methods.
 */
package com.gallevo.sdk.detection;

public class Reserved {}
