package com.gallevo.sdk.detection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.gallevo.sdk.data.DataPoint;

/**
 * GZipPayloadEncoder takes in lists of data to be uploaded,
 * and encodes them into gzipped data for upload.
 */
public class GzipPayloadEncoder {

    /**
     * Compress given byte array with Gzip compression.
     *
     * @param data  byte[] to be compressed
     * @return byte array representation of the gzipped data.
     */
    private byte[] gzipCompress(byte[] data) {
        try {
            try (
                    ByteArrayOutputStream bs = new ByteArrayOutputStream()
            ) {
                // close() must run before toByteArray, because it writes the final compressed
                // block and the trailer. Without it the output is cut short.
                GZIPOutputStream gs = new GZIPOutputStream(bs);
                gs.write(data);
                gs.close();
                return bs.toByteArray();
            }
        } catch (IOException e) {
            // IOException is turned into a null return, so callers must handle null.
            return null;
        }
    }

    /**
     * Convenience method to take in a string, encode it into a byte array and
     * return it in gzipped format.
     *
     * @param data String representation of payload.
     * @return byte array representation of the gzipped data.
     */
    public byte[] compressString(String data) {
        // UTF-8 is fixed so the bytes do not depend on the platform's default charset.
        byte[] payload = data.getBytes(StandardCharsets.UTF_8);
        return gzipCompress(payload);
    }

    /**
     * Method to take in the list of data points, encode them with the EMBEDDED
     * serialization format, and then compress the data into gzipped
     * format before returning it.
     *
     * @param dataPoints List of all data points to be uploaded.
     * @return byte array representation of the gzipped data.
     */
    public <T extends DataPoint> byte[] encodeDataPoints(List<T> dataPoints) {
        List<Object> maps = new ArrayList<>();
        for (T dataPoint : dataPoints) {
            maps.add(dataPoint.asMapForUpload());
        }
        Map<String, Object> payload;
        payload = new HashMap<>();
        payload.put("data_points", maps);
        // The capacity is estimated from the map's string form. For example, a 100-character
        // string gives 36 + 200 = 236 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(36 + 2 * payload.toString().length());
        // The order has to be set before serializing, because it controls how multi-byte values
        // are written.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        SerializationFormat serializationFormat = SerializationFormat.EMBEDDED;
        serializationFormat.getSerializer().write(buffer, payload);
        ((Buffer) buffer).flip();
        // After flip, limit equals the number of bytes written, so only the serialized part is
        // copied and compressed.
        byte[] payloadArray = new byte[buffer.limit()];
        buffer.get(payloadArray);
        return gzipCompress(payloadArray);
    }
}
