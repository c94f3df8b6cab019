/*
 * Starts a new backend before each test, registers through the launcher, and stops the backend
 * after the test. The test opens home and taps the developer-mode drawer entry, which must start
 * PlaceholderActivity.
 */
package com.calsatra.push;

import static com.calsatra.push.MoreScreensSupport.tapDrawerEntry;
import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;

import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.PlaceholderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The debug build's drawer (pom.xml runs this class as -Dbuild.type=debug, after the rest). */
@RunWith(RobolectricTestRunner.class)
public class DebugBuildTest {
    private BackendServer backend;

    @Before
    public void register() throws Exception {
        backend = ScreensSupport.startBackend();
        // The test opens home, so it starts with the device already registered.
        registerThroughLauncher(backend, "dev@example.com");
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
    }

    @Test
    public void theDrawerOpensDeveloperMode() {
        HomeController home = open(HomeController.class);
        tapDrawerEntry(home, home.getString(R.string.developer_mode));
        // nextStarted returns the intent home started for PlaceholderActivity, and opening that
        // screen from it checks that the entry leads there.
        open(PlaceholderActivity.class, nextStarted(home, PlaceholderActivity.class));
    }
}
