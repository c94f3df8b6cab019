/*
 * Callback contract for code that writes its output into a supplied Writer.
 */
package com.gallevo.sdk.utilities;

import java.io.IOException;
import java.io.Writer;

public interface StreamWriter {
    void write(Writer writer) throws IOException;
}
