/*
 * Builds reader answers for tests: CRC-8 frames, frames whose CRC is damaged, and exchange-data
 * answers with their check byte, all ending in frame. bytes and concat assemble longer payloads
 * from repeated values and parts.
 */
package com.bbpos.cswiper;

/** Builds the reader's answers for tests: bytes with the CRC-8 (polynomial 0x07) appended. */
final class Answers {
    static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length + 1];
        int crc = 0;
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // The same CRC-8 as ReaderFrames.frame, except it masks at every step. For
                // example, frame(0x01) ends {0x01, 0x07}.
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        frame[bytes.length] = (byte) crc;
        return frame;
    }

    static byte[] badCrc(int... bytes) {
        byte[] frame = frame(bytes);
        // XOR with 0x55 flips four bits, so the last byte always differs from the correct CRC.
        frame[bytes.length] ^= 0x55;
        return frame;
    }

    /**
     * An exchange-data answer: 0x22, a byte, the length (data + 3) in two bytes, two bytes, the
     * data, then the check byte: the CRC-16 (0x1021) of the data from 0x1234 plus the one from
     * 0x5678, its two bytes XORed.
     */
    static byte[] exchange(int... data) {
        int sum = crc16(0x1234, data) + crc16(0x5678, data);
        // The length is split into a high byte at index 2 and a low byte at index 3. Two data
        // bytes give 0 and 5.
        int[] body = concat(new int[] {0x22, 0, (data.length + 3) >> 8, (data.length + 3) & 0xff, 0, 0}, data,
                new int[] {((sum >> 8) ^ sum) & 0xff});
        return frame(body);
    }

    private static int crc16(int crc, int[] data) {
        for (int b : data) {
            // Masking with 0xff makes negative ints count as their low byte, so -1 is read as
            // 0xff.
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }

    static int[] bytes(int count, int value) {
        int[] bytes = new int[count];
        java.util.Arrays.fill(bytes, value);
        return bytes;
    }

    static int[] concat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] all = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
