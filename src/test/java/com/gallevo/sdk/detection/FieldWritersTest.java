/*
 * Checks that the DOCUMENT field writer writes a map as a BSON document, little-endian and in the
 * map's insertion order.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldWritersTest {
  @Test
  public void aDocumentIsWrittenAsBson() {
    Map<String, Object> document = new LinkedHashMap<>();
    document.put("a", 1);
    document.put("s", "hi");
    document.put("l", Collections.singletonList(true));
    document.put("t", 2L);
    // Little-endian, as BSON requires. 64 bytes hold the 45 the document needs.
    ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

    FieldKind.DOCUMENT.getWriter().write(buffer, document);

    // The expected bytes are 4 (length) + 7 (int32 0x10) + 10 (string 0x02 with its length and
    // terminator) + 12 (array 0x04 holding a 9-byte document whose key "0" is boolean 0x08) + 11
    // (int64 0x12) + 1 (terminator), which makes 45.
    byte[] expected = {
        45, 0, 0, 0,
        0x10, 'a', 0, 1, 0, 0, 0,
        0x02, 's', 0, 3, 0, 0, 0, 'h', 'i', 0,
        0x04, 'l', 0, 9, 0, 0, 0, 0x08, '0', 0, 1, 0,
        0x12, 't', 0, 2, 0, 0, 0, 0, 0, 0, 0,
        0};
    // Only the bytes up to the buffer's position are compared, so the unused tail of the 64 is
    // ignored.
    assertArrayEquals(expected, Arrays.copyOf(buffer.array(), buffer.position()));
  }
}
