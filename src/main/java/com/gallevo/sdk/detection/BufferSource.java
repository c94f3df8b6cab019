package com.gallevo.sdk.detection;

import java.nio.ByteBuffer;

/**
 * Source of a byte buffer.
 */
public interface BufferSource {

  /**
   * Nothing here fixes the returned buffer's position, limit or whether it is shared between
   * calls.
   */
  ByteBuffer getBuffer();
}
