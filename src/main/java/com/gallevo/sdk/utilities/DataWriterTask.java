/*
 * Adapts a LogHeader to StreamWriter so LogFileManager can write the header line at the start of
 * an empty current.txt through SdkUtils.writeToWriter.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.LogHeader;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a log header to a writer.
 */
class DataWriterTask implements StreamWriter {
    final LogHeader data;

    DataWriterTask(LogFileManager logFileManager, LogHeader header) {
        this.data = header;
    }

    @Override
    public void write(Writer writer) throws IOException {
        data.writeTo(writer);
    }
}
