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
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        frame[bytes.length] = (byte) crc;
        return frame;
    }

    static byte[] badCrc(int... bytes) {
        byte[] frame = frame(bytes);
        frame[bytes.length] ^= 0x55;
        return frame;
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
