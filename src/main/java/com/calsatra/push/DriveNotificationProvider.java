package com.calsatra.push;

import android.content.Context;

import com.calsatra.push.utils.NotificationHelper;
import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.NotificationProvider;

/**
 * {@link NotificationProvider} implementation returning the notifications
 * which the Gallevo SDK shows for its foreground service.
 */

public final class DriveNotificationProvider implements NotificationProvider {

    @Override
    public NotificationContainer getInDriveNotificationContainer(Context context) {
        // All three states use the same id 98. The SDK's notification is replaced in place as the
        // drive state changes instead of stacking.
        return new NotificationContainer(98, NotificationHelper.INSTANCE.createDriveInProgressNotification(context));
    }

    @Override
    public NotificationContainer getMaybeInDriveNotificationContainer(Context context) {
        return new NotificationContainer(98, NotificationHelper.INSTANCE.createDetectingDriveNotification(context));
    }

    @Override
    public NotificationContainer getWaitingForDriveNotificationContainer(Context context) {
        // The waiting state reuses the quiet drive-in-progress notification.
        return new NotificationContainer(98, NotificationHelper.INSTANCE.createDriveInProgressQuietNotification(context));
    }

}
