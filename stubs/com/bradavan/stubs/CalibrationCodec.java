// Part of the stand-ins for the native engine and the maker's web server (neither can be had
// here): the plain 20-byte form in which the server stand-in sends a camera calibration and the
// engine stand-in reads it. fx, fy, cx, cy as big-endian floats, then a CRC32 of those 16 bytes.
package com.bradavan.stubs;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public final class CalibrationCodec {
    private CalibrationCodec() {}

    public static byte[] encode(float fx, float fy, float cx, float cy) {
        ByteBuffer b = ByteBuffer.allocate(20).putFloat(fx).putFloat(fy).putFloat(cx).putFloat(cy);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, 16);
        return b.putInt((int) crc.getValue()).array();
    }

    /**
     * Fills output with fx, fy, cx, cy; with -1 in each where the bytes are not such a form.
     */
    public static void decode(byte[] data, float[] output) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, Math.min(16, data.length));
        ByteBuffer b = ByteBuffer.wrap(data);
        boolean valid = data.length == 20 && b.getInt(16) == (int) crc.getValue();
        for (int i = 0; i < 4; i++) {
            output[i] = valid ? b.getFloat(4 * i) : -1.0f;
        }
    }
}
