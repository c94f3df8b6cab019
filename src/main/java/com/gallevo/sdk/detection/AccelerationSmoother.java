/*
 * Smooths a stream of three-axis readings with a fixed 29-tap symmetric kernel and returns each
 * smoothed vector rescaled to length SensorManager.GRAVITY_EARTH, so only its direction is kept.
 * smooth pushes each axis into its own sliding window and returns null until the windows hold
 * kernel.length items. A gap of more than 5000 timestamp units since the last returned vector
 * discards every buffered sample through reset, so filtering starts again from empty windows.
 */
package com.gallevo.sdk.detection;

import android.hardware.SensorManager;

import com.gallevo.sdk.utilities.SlidingWindow;

/**
 * Applies a 29-sample symmetric smoothing filter to accelerometer readings and scales
 * the smoothed vector to the magnitude of gravity.
 */
public class AccelerationSmoother {
  /**
   * Entry i equals entry 28 - i, which the loop in smooth relies on to weigh both ends of the
   * window with a single coefficient.
   */
  private final static float kernel[] = new float[] {-0.0051040f,
                                                    -0.0064924f,
                                                    -0.0089983f,
                                                    -0.0104089f,
                                                    -0.0096150f,
                                                    -0.0055349f,
                                                    0.0026414f,
                                                    0.0152066f,
                                                    0.0317737f,
                                                    0.0512001f,
                                                    0.0717052f,
                                                    0.0910687f,
                                                    0.1069919f,
                                                    0.1174646f,
                                                    0.1211156f,
                                                    0.1174646f,
                                                    0.1069919f,
                                                    0.0910687f,
                                                    0.0717052f,
                                                    0.0512001f,
                                                    0.0317737f,
                                                    0.0152066f,
                                                    0.0026414f,
                                                    -0.0055349f,
                                                    -0.0096150f,
                                                    -0.0104089f,
                                                    -0.0089983f,
                                                    -0.0064924f,
                                                    -0.0051040f};

  /**
   * -1 means no output since the last reset. It is set only when a vector is returned and cleared
   * on reset, so the 5 s gap is
   * measured from the last output, not the last input.
   */
  private long lastTimestamp = -1;
  private SlidingWindow<Float> xSamples, ySamples, zSamples;

  public AccelerationSmoother() {
    reset();
  }

  private void reset() {
    // Each window is sized by kernel.length, the number of taps, so one full window feeds one
    // convolution.
    xSamples = new SlidingWindow<Float>(kernel.length, Float.class);
    ySamples = new SlidingWindow<Float>(kernel.length, Float.class);
    zSamples = new SlidingWindow<Float>(kernel.length, Float.class);
  }

  public float[] smooth(final float samples[],
                            final long timestamp) {
    // reset if the new sample is more than 5s later
    if(lastTimestamp != -1) {
      // Example: last output at 1000 and a new sample at 6500 gives 5500 > 5000, so the windows
      // are emptied and this sample starts a new run. Because lastTimestamp moves only on output,
      // gaps during warm-up are not checked.
      if(timestamp - lastTimestamp > 5000) {
        reset();
        lastTimestamp = -1;
      }
    }

    float tempSamples[] = samples;
    // Input of any length other than three is dropped without touching the windows.
    if (tempSamples.length == 3) {

      xSamples.add(tempSamples[0]);
      ySamples.add(tempSamples[1]);
      zSamples.add(tempSamples[2]);
      if (xSamples.getItems().size() >= kernel.length) {
        float x = 0, y = 0, z = 0;
        // Folded convolution: 29 / 2 + 1 = 15 passes, where pass 0 pairs items 0 and 28 and pass
        // 14 reaches the centre, where idx equals endIdx and that item is counted once.
        for (int idx = 0; idx < kernel.length / 2 + 1; idx++) {
          int endIdx = kernel.length - idx - 1;
          float ker = kernel[idx];
          if(idx == endIdx) {
            x += ker * xSamples.getItems().get(idx);
            y += ker * ySamples.getItems().get(idx);
            z += ker * zSamples.getItems().get(idx);
          } else {
            x += ker * (xSamples.getItems().get(idx) + xSamples.getItems().get(endIdx));
            y += ker * (ySamples.getItems().get(idx) + ySamples.getItems().get(endIdx));
            z += ker * (zSamples.getItems().get(idx) + zSamples.getItems().get(endIdx));
          }
        }
        // Dividing by the magnitude and multiplying by gravity keeps the direction; a smoothed (0,
        // 0, 4.9) becomes (0, 0, GRAVITY_EARTH).
        float mag = (float) Math.sqrt(x * x + y * y + z * z);
        x = SensorManager.GRAVITY_EARTH * x / mag;
        y = SensorManager.GRAVITY_EARTH * y / mag;
        z = SensorManager.GRAVITY_EARTH * z / mag;


        lastTimestamp = timestamp;
        return new float[] { x, y, z };
      } else {
          return null;
      }
    } else {
      return null;
    }
  }
}
