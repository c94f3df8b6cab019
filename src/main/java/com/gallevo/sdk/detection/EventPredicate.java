/*
 * Generic single-method test that reports whether one item meets a condition.
 */
package com.gallevo.sdk.detection;

public interface EventPredicate<T> {
    boolean test(T item);
}
