package com.gallevo.sdk.detection;

import java.nio.ByteBuffer;

/**
 * Writes an object to a byte buffer.
 */
public interface BufferEncoder {
    /**
     * The object arrives untyped, so each implementation casts it to the type it writes.
     */
    void write(final ByteBuffer buffer, final Object object);
}
