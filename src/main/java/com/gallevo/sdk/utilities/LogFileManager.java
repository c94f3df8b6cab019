/*
 * Persists queued log entries for each LogLevel into a current.txt file under
 * <filesDir>/com.gallevo.sdk/<driverId>/log/<level>, whose first line is a JSON header built from
 * the context. flushRecords drains the level's pending list and rotates the file when its header
 * no longer matches. It then writes a header into any empty file and appends entries up to the
 * 256000-byte limit. Rotation gzips the contents in place and renames the file after Clock.now()
 * with a .txt suffix, so a fresh current.txt is started next. The LogLevel supplies the shared
 * state: its pending list, the lock that serializes all file work, and the sink header last
 * written, which recoverCurrentFile also honours through the same lock.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.data.LogHeader;
import com.gallevo.sdk.data.SdkLogEntry;
import com.gallevo.sdk.detection.GzipPayloadEncoder;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LogFileManager {
    /**
     * Reads the whole file and parses its first line as a header. It returns null and deletes the
     * file when the file is empty, has no newline, or its first line fails to parse or parses to
     * null.
     */
    private LogHeader readLastSnapshot(File file) throws IOException {
        String fileStr;
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            fileStr = SdkUtils.readInputStreamAsString(fileInputStream);
        } catch (Throwable error) {
            try {
                fileInputStream.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        fileInputStream.close();
        if (fileStr.length() > 0) {
            int firstNewlineIndex = fileStr.indexOf('\n');
            // Without a newline the header line is incomplete, so the file is discarded.
            if (firstNewlineIndex == -1) {
                file.delete();
                return null;
            }
            String headerLine = fileStr.substring(0, firstNewlineIndex);
            try {
                LogHeader logSnapshot = LogHeader.parseHeader(headerLine);
                if (logSnapshot != null) {
                    return logSnapshot;
                }
                file.delete();
                return logSnapshot;
            } catch (JSONException e) {
                file.delete();
                return null;
            }
        }
        file.delete();
        return null;
    }

    /**
     * Appends records starting at startIndex until the file would exceed its size limit.
     * Returns the index of the first record that was not written.
     */
    private int appendRecords(File file, int startIndex, List<SdkLogEntry> logRecords) throws IOException {
        // Counting starts from the current length, so the header and any earlier entries count
        // toward the limit.
        long newFileSize = file.length();
        int i = startIndex;
        for (; i < logRecords.size(); i++) {
            SdkLogEntry record = logRecords.get(i);
            newFileSize += (long) record.sizeBytes();
            // For example, a 255900-byte file and a 200-byte record give 256100, so the loop stops
            // and returns that record's index unwritten.
            if (newFileSize > 256000) {
                break;
            }
            // The file is reopened in append mode and closed for each record, so each record is
            // fully written before the next size check.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            try {
                SdkUtils.writeToWriter(writer, new StreamWriter() {
                    @Override
                    public void write(Writer writer) throws IOException {
                        record.writeTo(writer);
                    }
                });
            } catch (Throwable error) {
                try {
                    writer.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            writer.close();
        }
        return i;
    }

    private static void rotateFile(File currentFile) throws IOException {
        // The archive lives beside current.txt and is named from Clock.now() plus .txt.
        File savedFile = new File(currentFile.getParent(), Clock.now() + ".txt");
        FileInputStream fileInputStream = new FileInputStream(currentFile);
        try {
            String snapshot = SdkUtils.readInputStreamAsString(fileInputStream);
            byte[] compressed = new GzipPayloadEncoder().compressString(snapshot);
            // The compressed bytes overwrite current.txt before the rename. After a successful
            // rename no current.txt exists and its length reads as 0, which makes the next flush
            // write a new header.
            SdkUtils.writeFile(currentFile, compressed, false);
            if (!currentFile.renameTo(savedFile)) {
                new RuntimeException("Unable to rename current file to " + savedFile.getName());
            }
        } catch (Throwable error) {
            try {
                fileInputStream.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        fileInputStream.close();
    }

    public void flushRecords(LogLevel logLevel) {
        // Falls back to the context of the current GallevoImpl; with neither, it returns and the
        // queued entries stay in the list for a later flush.
        Context context = GallevoContentProvider.getAppContext();
        if (context == null) {
            new RuntimeException("ContentProvider context is null");
            GallevoImpl impl = GallevoImpl.currentInstance();
            if (impl != null) {
                context = impl.getContext();
            } else {
                return;
            }
        }
        if (context != null) {
            // Each driver id and level gets its own directory, created on demand.
            File dir = getLogDir(context, GallevoPreferences.getInstance(context).getDriverId(), logLevel);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.exists()) {
                File file = new File(dir, "current.txt");
                LogHeader currentHeader = new LogHeader(context);
                List<SdkLogEntry> newRecords = null;
                // Entries are copied and cleared under the list's monitor, so the list is held
                // only for the copy and not during file I/O.
                synchronized (logLevel.getListeners()) {
                    if (logLevel.getListeners().size() > 0) {
                        newRecords = new ArrayList(logLevel.getListeners());
                        logLevel.getListeners().clear();
                    }
                }
                if (newRecords != null) {
                    // The level lock serializes writing and rotation with other flushes and with
                    // recoverCurrentFile.
                    synchronized (logLevel.getLock()) {
                        boolean headerWritten;
                        long fileSize = file.length();
                        // The disk header is read only when the cached sink is unset or differs
                        // from the current header. A non-empty file whose header differs is
                        // rotated, so each file holds entries under one header.
                        if (logLevel.getSink() == null || !currentHeader.equals(logLevel.getSink())) {
                            try {
                                if (fileSize > 0 && !currentHeader.equals(readLastSnapshot(file))) {
                                    rotateFile(file);
                                }
                                logLevel.setSink(currentHeader);
                            } catch (IOException e) {
                                // On failure the drained entries are not requeued and the sink
                                // stays unchanged.
                                return;
                            }
                        }
                        int startIndex = 0;
                        // Each pass writes a header into an empty file, appends as many entries as
                        // fit, and rotates if some remain. For example, with 10 entries of which 7
                        // fit, startIndex becomes 7, the file is rotated, and the next pass writes
                        // a fresh header and resumes at entry 7.
                        while (startIndex < newRecords.size()) {
                            if (file.length() == 0) {
                                LogHeader snapshot = logLevel.getSink();
                                try {
                                    // Opened without append, which truncates, but the file is
                                    // empty at this point.
                                    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
                                    try {
                                        SdkUtils.writeToWriter(writer, new DataWriterTask(this, snapshot));
                                    } catch (Throwable error) {
                                        try {
                                            writer.close();
                                        } catch (Throwable closeError) {
                                            error.addSuppressed(closeError);
                                        }
                                        throw error;
                                    }
                                    writer.close();
                                    headerWritten = true;
                                } catch (IOException e) {
                                    headerWritten = false;
                                }
                            } else {
                                headerWritten = true;
                            }
                            if (!headerWritten) {
                                return;
                            }
                            try {
                                startIndex = appendRecords(file, startIndex, newRecords);
                            } catch (IOException e) {
                                startIndex = -1;
                            }
                            if (startIndex == -1) {
                                return;
                            }
                            if (startIndex < newRecords.size()) {
                                try {
                                    rotateFile(file);
                                } catch (IOException e) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static File getLogDir(Context context, String driverId, LogLevel logLevel) {
        return new File(new File(getSdkDir(context, driverId), "log"), logLevel.name());
    }

    /**
     * Yields <filesDir>/com.gallevo.sdk/<userId>. A null userId becomes the path segment "null".
     */
    public static File getSdkDir(Context context, String userId) {
        File filesDir = context.getFilesDir();
        StringBuilder sb = new StringBuilder();
        sb.append(new File(filesDir, "com.gallevo.sdk"));
        sb.append(File.separator);
        sb.append(userId);
        return new File(sb.toString());
    }

    /**
     * Archives a current.txt left from a previous flush if it holds more than its header line. A
     * header-only file is kept for reuse, and I/O failures are ignored.
     */
    public static void recoverCurrentFile(Context context, String userId, LogLevel logLevel) {
        File logDir = getLogDir(context, userId, logLevel);
        if (logDir.exists()) {
            File file = new File(logDir, "current.txt");
            synchronized (logLevel.getLock()) {
                if (file.exists()) {
                    try {
                        FileInputStream in = new FileInputStream(file);
                        try {
                            String contents = SdkUtils.readInputStreamAsString(in);
                            int i = 0;
                            int newlineCount = 0;
                            while (true) {
                                if (i < contents.length()) {
                                    // Scanning stops at the second newline; reaching it means at
                                    // least one line follows the header line.
                                    if (contents.charAt(i) == '\n' && (newlineCount = newlineCount + 1) > 1) {
                                        break;
                                    }
                                    i++;
                                } else {
                                    break;
                                }
                            }
                            if (newlineCount > 1) {
                                rotateFile(file);
                            }
                        } catch (Throwable error) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                            throw error;
                        }
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
