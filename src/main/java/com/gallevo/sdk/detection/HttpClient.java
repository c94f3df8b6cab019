/*
 * Declares one method returning the implementer's content as a ByteBuffer.
 */
package com.gallevo.sdk.detection;

import java.nio.ByteBuffer;

public interface HttpClient {
  ByteBuffer toByteBuffer();
}
