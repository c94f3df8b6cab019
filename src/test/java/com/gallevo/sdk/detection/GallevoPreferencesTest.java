/*
 * Checks that GallevoPreferences stores a server config and applies its log save level only when
 * the authentication status is OK. The stored config is read back after the caches are dropped,
 * and a later accepted result replaces the earlier one.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.AuthStatus;
import com.gallevo.sdk.utilities.Logger;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GallevoPreferencesTest {
  /**
   * Builds a config with the given key and log save level, serialized with Thrift's binary
   * protocol into the bytes an AuthResult carries.
   */
  private static byte[] serverConfig(String sdkKey, LogLevel saveLevel) throws IOException {
    SdkConfig config = new SdkConfig.Builder()
        .setSdkKey(sdkKey)
        .setSdkLogConfig(new SdkLogConfig.SdkLogConfigBuilder().setSaveLevel(saveLevel).build())
        .build();
    BufferTransport transport = new BufferTransport();
    config.serialize(new BinaryProtocol(transport));
    return transport.b.readByteArray();
  }

  @Test
  public void onlyAnAcceptedAuthenticationStoresTheServersConfigAndItsLogLevel() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    // Clearing first keeps a config stored by an earlier test from showing up here.
    preferences.clear();

    // With INVALID_SDK_KEY, nothing is stored, whatever the bytes hold.
    preferences.saveSetupResult(
        new AuthResult(serverConfig("rejected", LogLevel.Info), AuthStatus.INVALID_SDK_KEY));
    assertNull(preferences.getSdkConfig());

    preferences.saveSetupResult(new AuthResult(serverConfig("key", LogLevel.Warn), AuthStatus.OK));
    // An accepted result sets the logger's level at once, not only on the next read.
    assertEquals(LogLevel.Warn, Logger.getLogLevel());
    // With the caches dropped the config is read back from the store.
    GallevoPreferences.reset();
    SdkConfig stored = preferences.getSdkConfig();
    assertEquals("key", stored.sdkKey);
    assertEquals(LogLevel.Warn, stored.sdkLogConfig.saveLevel);

    // A second accepted result overwrites both the stored key and the logger level.
    preferences.saveSetupResult(new AuthResult(serverConfig("next", LogLevel.Error), AuthStatus.OK));
    assertEquals(LogLevel.Error, Logger.getLogLevel());
    assertEquals("next", preferences.getSdkConfig().sdkKey);
  }
}
