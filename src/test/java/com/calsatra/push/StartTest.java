package com.calsatra.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;


import com.calsatra.push.activity.RegistrationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void programStartsThroughSmart24AndTheLauncher() {
        assertSame(RuntimeEnvironment.getApplication(), Smart24.getInstance());
        assertNotNull(TypefaceLoader.getBoldTypeface());
        RegistrationController launcher = Robolectric.buildActivity(RegistrationController.class).setup().get();
        assertNotNull(launcher.findViewById(R.id.btnRegister));
    }
}
