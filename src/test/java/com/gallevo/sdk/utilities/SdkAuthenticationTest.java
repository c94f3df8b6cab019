package com.gallevo.sdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.detection.SdkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkAuthenticationTest {
  private static AuthResult authenticate(String sdkKey, String driverId) {
    Context context = RuntimeEnvironment.getApplication();
    return SdkUtils.getAuthenticateSdkResponse(context,
        new GallevoConfiguration(sdkKey, driverId), "installation-1");
  }

  @Test
  public void theServersAnswersBecomeAuthStatuses() throws Exception {
    SdkServer server = SdkServer.start(0);
    try {
      SdkServer.Account account = server.addAccount("sdk-key-1");

      AuthResult accepted = authenticate("sdk-key-1", "driver-1");
      assertEquals(AuthStatus.OK, accepted.status);
      assertTrue(accepted.fromServer);
      assertNotNull(SdkHelper.parseSdkConfig(accepted.configBytes));

      AuthResult unknownKey = authenticate("sdk-key-2", "driver-1");
      assertEquals(AuthStatus.INVALID_SDK_KEY, unknownKey.status);
      assertNull(unknownKey.configBytes);

      account.deprovisionedUsers.add("driver-2");
      assertEquals(AuthStatus.USER_DEPROVISIONED, authenticate("sdk-key-1", "driver-2").status);

      account.regionServed = false;
      assertEquals(AuthStatus.REGION_UNSUPPORTED, authenticate("sdk-key-1", "driver-1").status);
    } finally {
      server.stop();
    }
  }
}
