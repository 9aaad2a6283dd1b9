/*
 * Builds reader answers for the examples and delivers callbacks. frame appends a CRC-8, and
 * dataAnswer lays data out as an exchange answer with its check byte, then passes the result
 * through frame. deliverCallbacksUntil pumps the main looper so posted callbacks run on the
 * calling thread.
 */
package com.bbpos.cswiper.examples;

/** The examples' own answers from the reader: bytes with their CRC-8 (polynomial 0x07) last. */
final class ReaderFrames {
    /**
     * CRC-8, MSB first, with start value 0 and no final XOR. Example: frame(0x01) gives {0x01,
     * 0x07}, since the 1 shifts up to 0x80 and the eighth shift XORs in 0x07.
     */
    static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length + 1];
        int crc = 0;
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc << 1) ^ ((crc & 0x80) != 0 ? 0x07 : 0);
            }
            // The inner shifts can push crc past 8 bits. Masking once per byte is enough, because
            // the top-bit test only looks at bit 7.
            crc &= 0xff;
        }
        frame[bytes.length] = (byte) crc;
        return frame;
    }

    /** A data answer: its data, then a check byte made of two CRC-16s (0x1021) of the data. */
    static byte[] dataAnswer(int... data) {
        // Seven bytes more than the data: 0x22 at index 0, data length + 3 at index 3, zeros at 1,
        // 2, 4 and 5, the data from 6, and the check byte last.
        int[] bytes = new int[data.length + 7];
        bytes[0] = 0x22;
        bytes[3] = data.length + 3;
        System.arraycopy(data, 0, bytes, 6, data.length);
        int sum = crc16(0x1234, data) + crc16(0x5678, data);
        // The two CRC-16s can sum past 16 bits. Shifting down by 8 and XORing folds the high byte
        // onto the low one, and & 0xff keeps one byte.
        bytes[data.length + 6] = ((sum >> 8) ^ sum) & 0xff;
        return frame(bytes);
    }

    private static int crc16(int crc, int[] data) {
        for (int b : data) {
            // Callers pass values 0..255, so b << 8 stays within 16 bits without masking.
            crc ^= b << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xffff;
            }
        }
        return crc;
    }

    static void deliverCallbacksUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // About 2000 rounds of 5 ms, roughly ten seconds plus idle time. It returns without any
        // error if done never becomes true.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
