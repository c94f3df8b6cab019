/*
 * Supplies the test flag that AppUtils caches lazily: as a Kotlin Function0, its invoke returns
 * whether the Espresso class can be loaded.
 */
package com.calsatra.push.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

        final class UserPrefs extends Lambda implements Function0 {
            public static final UserPrefs instance = new UserPrefs();

            UserPrefs() {
                super(0);
            }

            @Override
            public Object invoke() {
                return Boolean.valueOf(isEspressoPresent());
            }

            public final boolean isEspressoPresent() {
                boolean flag = false;
                try {
                    // Loading succeeds only when that class is on the classpath; a
                    // ClassNotFoundException leaves the flag false.
                    Class.forName("android.support.test.espresso.Espresso");
                    flag = true;
                } catch (ClassNotFoundException e) {
                }
                return flag;
            }
        }
