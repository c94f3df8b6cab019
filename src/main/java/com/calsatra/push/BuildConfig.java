package com.calsatra.push;

/**
 * The build's constants, as the Android build would generate them. The build type is the build's
 * `build.type` property (pom.xml: release, or debug with -Dbuild.type=debug), which the test and
 * start runs hand to the program.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = System.getProperty("build.type", "release");
}
