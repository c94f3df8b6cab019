/*
 * Prunes log files for each log level, first under the folder named by logType and then, if the
 * SDK directory exists, with a null folder name. Each pass deletes uploaded_ files, names that are
 * not a number followed by .txt, and files older than the configured retention, then trims what
 * remains per level by total size and by count. The Job is polled between files and a cancellation
 * ends the work with FAILURE; doWork merges both passes' results through SdkHelper.mergeResults.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.LogLevel;
import com.gallevo.sdk.utilities.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

public class LogFileCleanUpTask {
    private Context context;
    private final String logType;

    LogFileCleanUpTask(Context context, String logType) {
        this.context = context;
        this.logType = logType;
    }

    GallevoWorker.Result doWork(Job job) {
        GallevoWorker.Result cleanLogResult = cleanLogFiles(logType, job);

        // A cancelled job skips the second pass entirely and reports FAILURE.
        if (job.isCancelled()) {
            return GallevoWorker.Result.FAILURE;
        }

        File gallevoDir = LogFileManager.getSdkDir(context, null);
        GallevoWorker.Result cleanSdkResult = GallevoWorker.Result.SUCCESS;
        if (gallevoDir.exists()) {
            cleanSdkResult = cleanLogFiles(null, job);
        }
        return SdkHelper.mergeResults(cleanLogResult, cleanSdkResult);
    }

    private void deleteFile(File file) {
        // A failed delete is only logged; the caller goes on to the next file.
        if (!file.delete()) {
            Logger.warn("LogFileCleanUpTask", "deleteFile", "Unable to delete file:" + file.getName());
        }
    }

    private void deleteInvalidFile(File file) {
        Logger.warn("LogFileCleanUpTask", "deleteInvalidFile", "Invalid file name: " + file.getName());
        deleteFile(file);
    }

    GallevoWorker.Result cleanLogFiles(String folderName, Job job) {
        Context context = this.context;
        SdkLogConfig logConfig = SdkHelper.getLogConfig(GallevoPreferences.getInstance(context).getSdkConfig());
        // Retention in days becomes milliseconds, so 7 days gives 604,800,000 ms; files whose
        // numeric name is below now minus this value are expired.
        long maxAge = TimeUnit.DAYS.toMillis(logConfig.maxRetentionDays.shortValue());

        LogLevel[] logLevelArr = LogLevel.values();
        // Only the first five LogLevel values, in declaration order, are visited.
        for (int i = 0; i < 5; i++) {
            LogLevel logLevel = logLevelArr[i];
            File logDir = LogFileManager.getLogDir(this.context, folderName, logLevel);
            if (logDir.exists()) {
                long currentTimeMillis = Clock.now();
                File[] listFiles = logDir.listFiles();
                long fileSizeTotal = 0;
                ArrayList<File> logFiles = new ArrayList<>();

                for (File file : listFiles) {
                    if (job.isCancelled()) {
                        return GallevoWorker.Result.FAILURE;
                    }
                    // current.txt is never deleted and never counted toward the size or count
                    // limits.
                    if (!file.getName().equals("current.txt")) {
                        if (file.getName().startsWith("uploaded_")) {
                            deleteFile(file);
                        } else {
                            // For 12345.txt the first part is 12345, parsed below as the file's
                            // timestamp; a name like abc.txt fails parsing and is deleted as
                            // invalid.
                            String[] split = file.getName().split(".txt");
                            // For all existing log files with format "%d.txt" age = (currentTimeMillis - timestamp)
                            // delete all files with age greater than threshold
                            if (file.getName().endsWith(".txt") && split.length > 0) {
                                try {
                                    if (Long.parseLong(split[0]) < currentTimeMillis - maxAge) {
                                        deleteFile(file);
                                    } else {
                                        logFiles.add(file);
                                        fileSizeTotal += file.length();
                                    }
                                } catch (NumberFormatException e) {
                                    deleteInvalidFile(file);
                                }
                            } else {
                                deleteInvalidFile(file);
                            }
                        }
                    }
                }

                int logFileCount = logFiles.size();
                // Cleanup for remaining files
                // If total size is more than the limit for the log level -- delete oldest files
                Collections.sort(logFiles, Collections.reverseOrder());
                while (logFileCount > 0 && fileSizeTotal > logLevel.getRate(context)) {
                    if (job.isCancelled()) {
                        return GallevoWorker.Result.FAILURE;
                    }
                    // The length is read before deleting because a deleted file reports length 0.
                    // Example: sizes 30, 40, 50 with the 50 last and a limit of 100 total 120, so
                    // only that file goes and 70 remains.
                    fileSizeTotal -= logFiles.get(logFileCount - 1).length();
                    deleteFile(logFiles.get(logFileCount - 1));
                    logFiles.remove(logFileCount - 1);
                    logFileCount--;
                }

                // If log file count is larger than the limit -- delete oldest one, two, three... until the limit
                int limit = logLevel.getLimit(context);
                // With 8 files and a limit of 5, indices 7, 6 and 5 are deleted, keeping the five
                // largest names; removing from the end keeps lower indices valid.
                for (int index = logFileCount - 1; index >= limit; index--) {
                    if (job.isCancelled()) {
                        return GallevoWorker.Result.FAILURE;
                    }
                    deleteFile(logFiles.get(index));
                    logFiles.remove(index);
                }
            }
        }
        return GallevoWorker.Result.SUCCESS;
    }
}
