package com.gallevo.sdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.data.SdkLogEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
  @Before
  @After
  public void clear() {
    Logger.setLogLevel(null);
    for (LogLevel channel : LogLevel.values()) {
      channel.getListeners().clear();
    }
  }

  private static String written(SdkLogEntry entry) throws IOException {
    StringWriter writer = new StringWriter();
    entry.writeTo(writer);
    return writer.toString();
  }

  @Test
  public void recordsAtOrAboveTheConfiguredLevelWaitInTheirChannel() throws IOException {
    Logger.d("Tag", "before", "nothing is kept before a config sets the level");
    assertTrue(LogLevel.DEBUG.getListeners().isEmpty());

    Logger.setLogLevel(com.gallevo.sdk.detection.LogLevel.Warn);
    Logger.debug("Tag", "method", "dropped %d", 1);
    Logger.info("Tag", "method", "dropped too");
    Logger.warn("Tag", "onWarn", "kept %d of %s", 2, "three");
    Logger.e("Tag", "onError", new IllegalStateException("boom"), "failed");

    assertTrue(LogLevel.DEBUG.getListeners().isEmpty());
    assertTrue(LogLevel.INFO.getListeners().isEmpty());
    assertEquals(1, LogLevel.WARN.getListeners().size());
    String warning = written(LogLevel.WARN.getListeners().get(0));
    assertTrue(warning, warning.contains("\"message\":\"kept 2 of three\""));
    assertTrue(warning, warning.contains("\"component_method\":\"onWarn\""));
    assertEquals(1, LogLevel.ERROR.getListeners().size());
    assertTrue(written(LogLevel.ERROR.getListeners().get(0)).contains("boom"));
  }
}
