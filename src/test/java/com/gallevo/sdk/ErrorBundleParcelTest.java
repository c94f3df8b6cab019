package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ErrorBundleParcelTest {

  @Test
  public void errorsAndCodesComeBackAsTheirOwnClassesInOrder() {
    Intent resolution = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    ErrorBundle bundle = new ErrorBundle(
        Arrays.asList(
            new DiagnosticError(ErrorCode.LOCATION_PERMISSION_DENIED),
            new GallevoResolvableError(ErrorCode.ONE_PLUS_DEEP_OPTIMIZATION, resolution)),
        Collections.singletonList(new ErrorCodeParcel(ErrorCode.BLUETOOTH_DISABLED)));

    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(bundle, 0);
    parcel.setDataPosition(0);
    ErrorBundle read = parcel.readParcelable(ErrorBundle.class.getClassLoader());
    parcel.recycle();

    assertEquals(2, read.errors.size());
    assertSame(DiagnosticError.class, read.errors.get(0).getClass());
    assertEquals(ErrorCode.LOCATION_PERMISSION_DENIED, read.errors.get(0).type);
    assertTrue(read.errors.get(1) instanceof GallevoResolvableError);
    GallevoResolvableError resolvable = (GallevoResolvableError) read.errors.get(1);
    assertEquals(ErrorCode.ONE_PLUS_DEEP_OPTIMIZATION, resolvable.type);
    assertEquals(resolution.getAction(), resolvable.navigableIntent.getAction());
    assertEquals(1, read.errorCodes.size());
    assertEquals(ErrorCode.BLUETOOTH_DISABLED, read.errorCodes.get(0).errorCode);
  }
}
