package com.calsatra.push;

import android.content.Context;

import com.calsatra.push.utils.NotificationHelper;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;

/**
 * {@link GallevoNotificationProvider} implementation returning the notifications
 * which the Gallevo SDK shows for its foreground service.
 */

public final class DriveNotificationProvider implements GallevoNotificationProvider {

    @Override
    public GallevoNotificationContainer getInDriveNotificationContainer(Context context) {
        // All three states use the same id 98. The SDK's notification is replaced in place as the
        // drive state changes instead of stacking.
        return new GallevoNotificationContainer(98, NotificationHelper.INSTANCE.createDriveInProgressNotification(context));
    }

    @Override
    public GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context) {
        return new GallevoNotificationContainer(98, NotificationHelper.INSTANCE.createDetectingDriveNotification(context));
    }

    @Override
    public GallevoNotificationContainer getWaitingForDriveNotificationContainer(Context context) {
        // The waiting state reuses the quiet drive-in-progress notification.
        return new GallevoNotificationContainer(98, NotificationHelper.INSTANCE.createDriveInProgressQuietNotification(context));
    }

}
