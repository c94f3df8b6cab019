package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GallevoConfigurationTest {

  /**
   * The setup is stored as this JSON and read back at every start; region travels as its value.
   */
  @Test
  public void storedConfigurationReadsBackTheSame() throws Exception {
    GallevoConfiguration config =
        new GallevoConfiguration("sdk-key", "driver-1", GallevoDriveDetectionMode.AUTO_OFF);
    JSONObject json = config.toJson();
    json.put("region", GallevoRegion.EU.getValue());

    GallevoConfiguration read = new GallevoConfiguration(new JSONObject(json.toString()));

    assertEquals(GallevoRegion.EU, read.getRegion());
    assertEquals(GallevoDriveDetectionMode.AUTO_OFF, read.getDriveDetectionMode());
    assertEquals("driver-1", read.getDriverId());
    assertEquals(new GallevoConfiguration(json), read);
  }
}
