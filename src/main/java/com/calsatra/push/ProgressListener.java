/*
 * Callback that receives a progress value as a float.
 */
package com.calsatra.push;

public interface ProgressListener {
   void onProgress(float progress);
}
