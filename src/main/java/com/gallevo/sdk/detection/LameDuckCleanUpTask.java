/*
 * For each given driver id other than the current driver, opens that driver's store and uploads
 * pending data through an SqsUploader when a Driver record exists. It then deletes the driver's
 * database and folder. The run ends with FAILURE for a null array or the current driver, RETRY
 * when an upload fails or the job is cancelled, and SUCCESS once the loop finishes. A driver whose
 * enabled types still have points above their upload watermark is kept for a later run while the
 * device is offline.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityChecker;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A background task to clean-up un-uploaded data of a driver id.
 */
public class LameDuckCleanUpTask {
  /**
   * Scheduling constraints for this work, built once when the class loads.
   */
  public static final androidx.work.Constraints workRequest =
      PreferentialJobScheduler.WorkType.LAME_DUCK_WATERMARK.createConstraints();

  /**
   * Built once from DataTypeMapper; the watermark check skips any enabled type that is not in this
   * set.
   */
  private static final EnumSet<SdkDataType> collectedTypes =
      EnumSet.copyOf(DataTypeMapper.getDataTypes());


  /**
   * Receives the driver ids to clean and the job whose cancellation is checked in the watermark
   * loop and passed to the upload.
   */
  public static GallevoWorker.Result runCleanUpTask(Context context, String[] driverIds,
                                                     kotlinx.coroutines.Job job) {
    if (driverIds == null) {
      Logger.d("LameDuckCleanUpTask", "runCleanUpTask", "Couldn't fetch the driver id"
          + " for lame duck task.");
      return GallevoWorker.Result.FAILURE;
    }

    // Drivers are handled in array order, and any return inside the loop leaves the remaining ids
    // for another run.
    for (final String driverId : driverIds) {
      Logger.d("LameDuckCleanUpTask", "runJob", "lameDuckCleanUpTask running");
      GallevoPreferences preferences = GallevoPreferences.getInstance(context);

      // Returning here, rather than continuing, stops the whole batch: ids after the current
      // driver are not processed in this run.
      if (preferences.getDriverId().equals(driverId)) {
        // Never clean up the data of the current driver.
        return GallevoWorker.Result.FAILURE;
      }

      DataStore gallevoDBForLameDuck = DataStore.forDriver(context, driverId);
      SdkKey sdkKey = SdkHelper.parseSdkKey(preferences.getSdkConfig().sdkKey);
      // Asks for at most one Driver point between 0 and now; its applicationId and userId are used
      // to build the uploader.
      ArrayList driverIterator = gallevoDBForLameDuck.getDataPoints(Driver.class, 0L,
              Clock.now(), 1);

      SqsUploader uploader = null;
      // With no Driver point no uploader is built, so the data below is deleted without an upload,
      // subject only to the watermark and connectivity check.
      if (driverIterator.isEmpty()) {
        Logger.d("LameDuckCleanUpTask", "getUploader",
            "No driver point; skipping upload and cleaning db for: " + driverId);
      } else {
        Driver lastRegdDriverConfig = (Driver) driverIterator.get(0);
        BasicAWSCredentials basicAWSCredentials =
            new BasicAWSCredentials(sdkKey.awsAccessKey, sdkKey.awsSecretKey);

        uploader = SqsUploader
            .fromCredentials(lastRegdDriverConfig.applicationId, driverId,
                lastRegdDriverConfig.userId, sdkKey, basicAWSCredentials);
      }

      if (uploader != null) {
        UploaderTask uploaderTask = new UploaderTask(context, driverId, gallevoDBForLameDuck,
            uploader);
        GallevoWorker.Result uploadResult = uploaderTask.runJob(job);
        // Any result other than SUCCESS closes the store and asks for a retry before anything is
        // deleted.
        if (uploadResult != GallevoWorker.Result.SUCCESS) {
          gallevoDBForLameDuck.close();
          return GallevoWorker.Result.RETRY;
        }
      }

      SdkConfig sdkConfig = preferences.getSdkConfig();

      // Checks whether any enabled data type still has points above its upload watermark.
      boolean uploadedAllConfigurations = true;
      // If the upload config or its enabled list is null, the flag stays true and deletion
      // proceeds whatever the connectivity.
      if (sdkConfig.upload != null && sdkConfig.upload.enabledTypesUploadConfig != null) {
        ClientSnapshot snap = gallevoDBForLameDuck.getClientSnapshot();
        long currentTimestamp = Clock.now();
        for (DataTypeUploadConfig type : sdkConfig.upload.enabledTypesUploadConfig) {
          if (job.isCancelled()) {
            gallevoDBForLameDuck.close();
            return GallevoWorker.Result.RETRY;
          }
          SdkDataType dataType = type.dataType;
          // ClientSnapshot is never counted as pending, and neither is any type outside
          // collectedTypes.
          if (!collectedTypes.contains(dataType) || dataType == SdkDataType.ClientSnapshot) {
            continue;
          }

          long oldSnap = snap.getUploadWatermark(dataType);
          // Looks for a single point newer than the watermark. The search starts at oldSnap + 1,
          // so a point stamped exactly at the watermark does not count: with a watermark of 1000
          // the range is 1001 to now.
          if (gallevoDBForLameDuck.getDataPoints(DataTypeMapper.toDataClass(dataType), oldSnap + 1, currentTimestamp, 1)
              .isEmpty()) {
            continue;
          }

          uploadedAllConfigurations = false;
          break;
        }
      }
      // Pending points alone do not block deletion; the driver is kept only when there are pending
      // points and the device is offline.
      if (!uploadedAllConfigurations && !ConnectivityChecker.isConnected(context)) {
        // If there are pending points and there is no internet connectivity, then do not clear this
        // driver ID.
        gallevoDBForLameDuck.close();
        continue;
      }

      // The name is read before close and is used only in the log messages.
      String dbName = gallevoDBForLameDuck.getDatabaseName();

      gallevoDBForLameDuck.close();

      // Delete the driver specific DB
      Logger.d("LameDuckCleanUpTask", "runJob", "Deleting DB: " + dbName);
      // The database is deleted by the name databaseNameForDriver returns, after the store is
      // closed. A failure is only logged, and the folder is still removed.
      if (!context.deleteDatabase(DataStore.databaseNameForDriver(driverId))) {
        Logger.error("LameDuckCleanUpTask", "runJob", "Could not delete lame-duck DB: "
            + dbName + " driverId: " + driverId);
      }

      // Delete the driver specific folder
      File driverFolder = LogFileManager.getSdkDir(context, driverId);
      if (driverFolder.exists()) {
        if (!SdkUtils.deleteRecursively(driverFolder)) {
          Logger.error("LameDuckCleanUpTask",
                  "runJob", "Unable to delete Driver Folder " + driverId);
        }
      }
    }

    // SUCCESS is also returned when some drivers were skipped because they were offline with
    // pending data.
    return GallevoWorker.Result.SUCCESS;
  }
}
