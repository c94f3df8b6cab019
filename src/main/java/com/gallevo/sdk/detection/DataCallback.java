package com.gallevo.sdk.detection;

/**
 * A callback that receives a result.
 */
public interface DataCallback<T> {
    /**
     * Called with the result.
     *
     * @param result The result.
     */
    void onResult(T result);
}
