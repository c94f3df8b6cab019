/*
 * Uploads gzip-compressed SDK log files as JSON to the debug data endpoint. upload reads the SDK
 * key from the stored configuration. It runs uploadLevel for the driver's log directory and then,
 * if it exists, the driver-less one, and merges the two results. uploadLevel walks the first five
 * log channels and picks a cutoff time for each from the upload config and trip state. It sends
 * each eligible file, in name order, through buildLogJson and HttpFunctions.postLog. Sent files
 * get an "uploaded_" prefix so later runs skip them.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.data.LogHeader;
import com.gallevo.sdk.data.SdkLogEntry;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.HttpFunctions;
import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import kotlinx.coroutines.Job;

import org.json.JSONException;
import org.json.JSONObject;

public class LogFileUploader {
  private final Context context;
  
  private final String driverId;
  
  /**
   * Set true at the start of each channel, and set false once a file's first entry is newer than
   * the cutoff, which ends that channel.
   */
  private boolean keepUploading = false;
  
  /**
   * First-entry timestamp of the file last turned into JSON by buildLogJson; uploadLevel compares
   * it with the cutoff.
   */
  private long lastTimestamp = 0L;
  
  private long lastUploadedTimestamp = 0L;
  
  /**
   * Reset to 0 before each file and counted up by buildLogJson.
   */
  private int lineCount = 0;
  
  private int pointCount = 0;
  
  /**
   * Failed posts in the current upload call. Only upload resets it, so every channel and both
   * directories share it.
   */
  private int retryCount = 0;
  
  private long uploadedBytes = 0L;
  
  private int uploadedFileCount = 0;
  
  private int uploadedFiles = 0;
  
  public LogFileUploader(Context context, String driverId) {
    this.driverId = driverId;
    this.context = context;
  }
  
  /**
   * Turns one compressed file into a request body, or returns an empty string when the file has no
   * usable content. The first line must parse as a LogHeader, and at least one later line ending
   * in a newline must parse as an SdkLogEntry. The key carries the account header, the level and
   * the first and last entry timestamps. The value is the rest of the text as a JSON array string.
   */
  private String buildLogJson(int level, InputStream inputStream) throws IOException, JSONException {
    String content = SdkUtils.readInputStreamAsString(new GZIPInputStream(inputStream));
    if (content.length() <= 0)
      return ""; 
    int newline = content.indexOf('\n');
    if (newline == -1)
      return ""; 
    LogHeader header = LogHeader.parseHeader(content.substring(0, newline));
    if (header == null)
      return ""; 
    LogHeader accountHeader = LogHeader.withAccountIds(this.context, header);
    if (newline == content.length() - 1)
      return ""; 
    content = content.substring(newline + 1);
    int index = -1;
    SdkLogEntry firstEntry = null;
    // Lines that fail to parse are skipped; if no parseable line ending in a newline is found, the
    // file yields an empty string.
    while (firstEntry == null) {
      newline = content.indexOf('\n', index + 1);
      if (newline == -1)
        return ""; 
      String line = content.substring(index + 1, newline);
      try {
        firstEntry = SdkLogEntry.parseEntry(line);
        index = newline;
      } catch (JSONException e) {
        index = newline;
        firstEntry = null;
      } 
    } 
    index = content.length();
    SdkLogEntry lastEntry = null;
    // Scan backwards for the last parseable entry; fall back to the first one.
    while (lastEntry == null) {
      newline = content.lastIndexOf('\n', --index);
      if (newline == -1) {
        index = newline;
        lastEntry = firstEntry;
        continue;
      } 
      String line = content.substring(newline + 1, index + 1);
      try {
        lastEntry = SdkLogEntry.parseEntry(line);
        index = newline;
      } catch (JSONException e) {
        index = newline;
      } 
    } 
    // Joins the lines into an array by putting a comma before each newline except the last
    // character. For "a\nb\n" this builds "[a,\nb\n", drops the final newline to get "[a,\nb",
    // then appends "]" to give "[a,\nb]"; lineCount rises once per comma, here to 1.
    StringBuilder stringBuilder = new StringBuilder();
    String bracket = "[";
    stringBuilder.append(bracket);
    for (index = 0; index < content.length(); index++) {
      if (content.charAt(index) == '\n' && index != content.length() - 1) {
        stringBuilder.append(',');
        this.lineCount++;
      } 
      stringBuilder.append(content.charAt(index));
    } 
    String joined = stringBuilder.toString();
    String trimmed = joined.substring(0, joined.length() - 1);
    StringBuilder arrayBuilder = new StringBuilder();
    arrayBuilder.append(trimmed);
    bracket = "]";
    arrayBuilder.append(bracket);
    String value = arrayBuilder.toString();
    JSONObject json = new JSONObject();
    JSONObject key = accountHeader.toUploadJson(this.driverId, level, firstEntry.getTimestamp(), lastEntry.getTimestamp());
    json.put("type", "SdkLog");
    json.put("key", key);
    json.put("value", value);
    this.lastTimestamp = firstEntry.getTimestamp();
    return json.toString();
  }
  
  private void deleteFile(File file) {
    StringBuilder warning = new StringBuilder();
    String message = "Improper File Name ";
    warning.append(message);
    warning.append(file.getName());
    Logger.warn("LogFileUploader", "deleteFile", warning.toString());
    if (!file.delete()) {
      StringBuilder failure = new StringBuilder();
      failure.append("Unable to delete ");
      failure.append(file.getName());
      failure.append("file");
      Logger.warn("LogFileUploader", "deleteFile", failure.toString());
    } 
  }
  
  /**
   * Returns the number before ".txt" in the name, so "1700.txt" gives 1700. It returns -1, after
   * deleting the file, when the name lacks the suffix or the part before it is not a long.
   */
  private long parseTimestamp(File file) {
    long timestamp;
    String name = file.getName();
    if (name.endsWith(".txt")) {
      name = name.substring(0, name.length() - 4);
      try {
        timestamp = Long.parseLong(name);
      } catch (NumberFormatException e) {
        deleteFile(file);
        return -1L;
      } 
      return timestamp;
    } 
    deleteFile(file);
    return -1L;
  }
  
  /**
   * Returns FAILURE as soon as the job is cancelled, RETRY once three posts in this upload call
   * have failed, and SUCCESS otherwise. A cutoff of -1 skips the channel; otherwise files whose
   * first entry is not later than the cutoff are sent.
   */
  GallevoWorker.Result uploadLevel(String url, String logDriverId, LogLevel uploadLogLevel, LogLevel currentLogLevel, TripUploadState tripUploadState, SdkLogConfig sdkLogConfig, String sdkKey, Job job) {
    com.gallevo.sdk.utilities.LogLevel[] channels = com.gallevo.sdk.utilities.LogLevel.values();
    // Only the first five channels are visited, so the enum must hold at least five.
    for (int i = 0; i < 5; i++) {
      com.gallevo.sdk.utilities.LogLevel channel = channels[i];
      this.keepUploading = true;
      if (SdkHelper.isDatabaseThread() && channel.getListeners().size() > 0) {
        LogFileManager logFileManager = new LogFileManager();
        logFileManager.flushRecords(channel);
      } 
      if (job.isCancelled())
        return GallevoWorker.Result.FAILURE; 
      long cutoff;
      // Channels at or below the upload level send everything up to now when TimestampResolver
      // allows it under the looser settings (wifiStateCheck and chargingStateCheck not Never).
      // Otherwise they send up to the trip cutoff under the strict ones (Always). Other channels,
      // up to the current log level, use only the trip cutoff path.
      if (uploadLogLevel != null && channel.getLevelValue() <= uploadLogLevel.value) {
        if (TimestampResolver.isEnabled(sdkLogConfig.wifiStateCheck != SpecialCaseSetting.Never, sdkLogConfig.chargingStateCheck != CollectionPolicy.Never, tripUploadState)) {
          cutoff = Clock.now();
        } else if (tripUploadState.cutoffTimestamp > 0L && TimestampResolver.isEnabled(sdkLogConfig.wifiStateCheck == SpecialCaseSetting.Always, sdkLogConfig.chargingStateCheck == CollectionPolicy.Always, tripUploadState)) {
          cutoff = tripUploadState.cutoffTimestamp;
        } else {
          cutoff = -1L;
        } 
      } else if (tripUploadState.cutoffTimestamp > 0L && channel.getLevelValue() <= currentLogLevel.value && TimestampResolver.isEnabled(sdkLogConfig.wifiStateCheck == SpecialCaseSetting.Always, sdkLogConfig.chargingStateCheck == CollectionPolicy.Always, tripUploadState)) {
        cutoff = tripUploadState.cutoffTimestamp;
      } else {
        cutoff = -1L;
      } 
      if (cutoff >= 0L) {
        LogFileManager.recoverCurrentFile(this.context, logDriverId, channel);
        File logDir = LogFileManager.getLogDir(this.context, logDriverId, channel);
        if (logDir.exists()) {
          File[] files = logDir.listFiles();
          // File.compareTo orders by path name, so numeric names of equal length come out in
          // ascending order.
          Arrays.sort(files);
          this.pointCount = 0;
          this.uploadedFileCount = 0;
          this.uploadedBytes = 0L;
          this.lastUploadedTimestamp = 0L;
          // The inner loop moves index to the next file that is not already uploaded, is not
          // current.txt and has a positive numeric name; parseTimestamp deletes badly named files
          // on the way.
          for (int index = 0; index < files.length && this.keepUploading; index++) {
            for (; index < files.length; index++) {
              File candidate = files[index];
              if (!candidate.getName().startsWith("uploaded_") && !candidate.getName().startsWith("current.txt") && 
                parseTimestamp(candidate) > 0L)
                break; 
            } 
            if (index < files.length) {
              File file = files[index];
              long fileTimestamp = parseTimestamp(file);
              this.lineCount = 0;
              String json;
              try (FileInputStream stream = new FileInputStream(file)) {
                json = buildLogJson(channel.getLevelValue(), stream);
              } catch (IOException e) {
                Logger.warn("LogFileUploader", "readFromFile", "Unable to read in a File:" + channel);
                json = "";
              } catch (JSONException e) {
                Logger.warn("LogFileUploader", "readFromFile", "Unable to make jsonObject of Sdklog:" + channel);
                json = "";
              } 
              GallevoWorker.Result result;
              // An empty body, from an unreadable or entry-less file, counts as success and leaves
              // the file unrenamed, so later runs read it again.
              if (json.length() == 0) {
                result = GallevoWorker.Result.SUCCESS;
              } else if (cutoff >= this.lastTimestamp) {
                // A failed status loops straight back; after the third failure the loop ends and
                // the method returns RETRY.
                while (this.retryCount < 3) {
                  if (job.isCancelled())
                    return GallevoWorker.Result.FAILURE; 
                  int status = HttpFunctions.postLog("sdkLog", this.context, url, json, sdkKey).statusCode;
                  if (status != 200) {
                    this.retryCount++;
                    Logger.warn("LogFileUploader", "uploadFile", "SdkLog upload failed with status: %d", status);
                    continue;
                  } 
                  this.lastUploadedTimestamp = fileTimestamp;
                  this.pointCount += this.lineCount;
                  this.uploadedFileCount++;
                  this.uploadedFiles++;
                  this.uploadedBytes += file.length();
                  File uploadedFile = new File(logDir, "uploaded_" + file.getName());
                  // A failed rename is only logged, so the file is seen again on the next run.
                  if (!file.renameTo(uploadedFile)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String message = "Unable to rename Current file:";
                    stringBuilder.append(message);
                    stringBuilder.append(file.getName());
                    Logger.warn("LogFileUploader", "uploadFile", stringBuilder.toString());
                  } 
                  break;
                } 
                if (this.retryCount >= 3) {
                  result = GallevoWorker.Result.RETRY;
                } else {
                  result = GallevoWorker.Result.SUCCESS;
                } 
              } else {
                // Stops this channel at the first file whose first entry is after the cutoff.
                this.keepUploading = false;
                result = GallevoWorker.Result.SUCCESS;
              } 
              if (job.isCancelled())
                return GallevoWorker.Result.FAILURE; 
              if (result != GallevoWorker.Result.SUCCESS)
                return result; 
            } 
          } 
          int points = this.pointCount;
          if (points > 0)
            Logger.d("LogFileUploader", "uploadLog", "Uploaded Log data: points: %d  files: %d  bytes: %d  lastTimestampUploaded: %d  for Level %s ", points, this.uploadedFileCount, this.uploadedBytes, this.lastUploadedTimestamp, channel.name()); 
        } 
      } 
    } 
    return GallevoWorker.Result.SUCCESS;
  }
  
  /**
   * Resets the per-call counters before both passes. A missing saveLevel skips everything with
   * SUCCESS, and a missing configuration returns FAILURE.
   */
  public GallevoWorker.Result upload(SdkLogConfig sdkLogConfig, TripUploadState tripUploadState, Job job) {
    this.retryCount = 0;
    this.uploadedFiles = 0;
    if (sdkLogConfig.saveLevel == null) {
      Logger.d("LogFileUploader", "uploadLogForNonNullAndNullDriverID", "Log's Save Config is not set");
      return GallevoWorker.Result.SUCCESS;
    } 
    GallevoConfiguration gallevoConfiguration = GallevoPreferences.getInstance(this.context).getGallevoConfiguration();
    if (gallevoConfiguration == null)
      return GallevoWorker.Result.FAILURE; 
    String sdkKey = gallevoConfiguration.getSdkKey();
    LogLevel uploadLogLevel = sdkLogConfig.uploadLevel;
    LogLevel currentLogLevel = Logger.getLogLevel();
    GallevoWorker.Result driverResult = uploadLevel("/v1/debug_data?encoding_format=gzjson", this.driverId, uploadLogLevel, currentLogLevel, tripUploadState, sdkLogConfig, sdkKey, job);
    if (job.isCancelled())
      return GallevoWorker.Result.FAILURE; 
    GallevoWorker.Result result = GallevoWorker.Result.SUCCESS;
    // The second pass, with a null driver id, runs only when that directory exists; otherwise its
    // result counts as SUCCESS.
    if (LogFileManager.getSdkDir(this.context, null).exists())
      result = uploadLevel("/v1/debug_data?encoding_format=gzjson", null, uploadLogLevel, currentLogLevel, tripUploadState, sdkLogConfig, sdkKey, job); 
    return SdkHelper.mergeResults(driverResult, result);
  }
}
