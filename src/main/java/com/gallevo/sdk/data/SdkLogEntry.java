/*
 * Represents one log line with its source class, method, message, process id and creation time.
 * Entries are created from live calls or rebuilt from stored JSON through parseEntry. writeTo and
 * sizeBytes share one lazily built JSON string, so the reported size always matches the bytes
 * written. The first call to either method builds the string, and later calls reuse it.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry in the log
 */
public class SdkLogEntry {
    /**
     * The length caps count characters, not bytes, so the UTF-8 size of an entry can exceed them.
     */
    private static final int MAX_COMPONENT_CLASS_LENGTH = 64;
    private static final int MAX_COMPONENT_METHOD_LENGTH = 64;
    private static final int MAX_MESSAGE_LENGTH = 1024;

    private enum EntryField {
        COMPONENT_CLASS("component_class"),
        COMPONENT_METHOD("component_method"),
        TIMESTAMP("timestamp"),
        MESSAGE("message"),
        PROCESS_ID("process_id");

        private final String key;

        private EntryField(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final String componentClass;
    private final String componentMethod;
    private final String message;
    private final int processId;
    private final long timestamp;
    private String cachedJson;

    /**
     * All three arguments must be non-null because substring is called on each one. The class and
     * method are cut to 64 characters, and the message is cut to 1024 characters and then trimmed,
     * so a 1500-character message keeps its first 1024 characters minus any whitespace at either
     * end.
     */
    public SdkLogEntry(String message, String componentClass, String componentMethod) {
        this.componentClass = componentClass.substring(0, Math.min(componentClass.length(),
                                                                  MAX_COMPONENT_CLASS_LENGTH));
        this.componentMethod = componentMethod.substring(0, Math.min(componentMethod.length(),
                                                                     MAX_COMPONENT_METHOD_LENGTH));
        this.message = message.substring(0, Math.min(message.length(), MAX_MESSAGE_LENGTH)).trim();
        // The process id and the time are captured when the entry is created, not when it is
        // written.
        this.processId = android.os.Process.myPid();
        this.timestamp = Clock.now();
    }

    /**
     * All five keys are required, and stored values are taken as they are, without truncation.
     */
    private SdkLogEntry(JSONObject json) throws JSONException {
        this.componentClass = json.getString(EntryField.COMPONENT_CLASS.getKey());
        this.componentMethod = json.getString(EntryField.COMPONENT_METHOD.getKey());
        this.message = json.getString(EntryField.MESSAGE.getKey());
        this.processId = json.getInt(EntryField.PROCESS_ID.getKey());
        this.timestamp = json.getLong(EntryField.TIMESTAMP.getKey());
    }

    /**
     * An empty string yields null, while malformed JSON or a missing key throws JSONException.
     */
    public static SdkLogEntry parseEntry(String entryJsonString) throws JSONException {
        if (entryJsonString.length() > 0) {
            JSONObject json = new JSONObject(entryJsonString);
            return new SdkLogEntry(json);
        }
        return null;
    }

    /**
     * Caches the single-line JSON string; because every field is final, the cache never goes
     * stale.
     */
    private void buildJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(EntryField.TIMESTAMP.getKey(), this.timestamp);
            json.put(EntryField.COMPONENT_CLASS.getKey(), this.componentClass);
            json.put(EntryField.COMPONENT_METHOD.getKey(), this.componentMethod);
            json.put(EntryField.PROCESS_ID.getKey(), this.processId);
            json.put(EntryField.MESSAGE.getKey(), this.message);
        } catch (JSONException e) {
            Logger.d("SdkLogEntry",
                     "getJson",
                     "Exception occurred when trying to convert SdkLog to JSON: " +
                             e.getMessage());
            json = null;
        }

        if (json != null) {
            final String jsonString = json.toString();
            // Newlines become spaces so each entry takes exactly one line.
            this.cachedJson = jsonString.replace('\n', ' ');
        }
    }

    /**
     * Writes the entry as a JSON object to a Writer
     *
     * @param writer the writer where the entry should be written
     */
    public void writeTo(Writer writer) throws IOException {
        if (cachedJson == null) {
            buildJson();
        }

        // If building the JSON failed, nothing is written, and sizeBytes reports 0 to match.
        if (cachedJson != null) {
            writer.write(cachedJson);
            writer.write('\n');
        }
    }

    /**
     * @return the number of bytes the entry will take when written to a {@link Writer}
     */
    public long sizeBytes() {
        if (cachedJson == null) {
            buildJson();
        }

        // For example, 120 bytes of encoded JSON reports 121, the same count that writeTo emits
        // including its newline.
        if (cachedJson != null) {
            final byte[] bytes = cachedJson.getBytes(kotlin.text.Charsets.UTF_8);
            // This is the byte length of the encoded JSON plus 1.
            return bytes.length + 1L;
        } else {
            return 0;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }
}
