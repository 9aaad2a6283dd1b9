/*
 * Both encoders start from a buffer filled by idle() and overwrite only the frames that carry
 * signal. Frame f occupies bytes 2f (left) and 2f+1 (right). Every byte left unwritten stays at
 * the idle level.
 */
package com.bbpos.cswiper;

/**
 * Turns commands into the audio that AudioCommandTask plays to the reader.
 *
 * Output is unsigned 8-bit PCM, two interleaved channels (left, right), 44100 frames a second,
 * so one second is 88200 bytes; the idle level is 0x80 and every buffer holds whole frames.
 *
 * encodePulses gives exactly the asked number of seconds: the time is cut into n equal slots
 * and each slot starts with one full-swing pulse (half a 2 kHz cycle at 0xFF, half at 0x01),
 * idle otherwise. IN_PHASE puts the same pulse on both channels.
 *
 * encodeFrame sends leadBits zero bits, then the low 8 bits of each char, MSB first, as F2F
 * (two-level, 0xFF and 0x01): the level changes at the start of every bit, and once more in
 * its middle for a 1. One bit lasts 44100 / rate * factor frames; bit edges fall on the
 * rounded multiples of that, so widths do not drift. The level before the first bit is low,
 * or high when flag is set. mode 0 puts the signal on the left channel only (right idle),
 * 1 on both alike, 2 on both with the right inverted.
 */
final class WaveEncoder {
    enum PhaseType {
        IN_PHASE
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int IDLE = 0x80;
    private static final int HIGH = 0xFF;
    private static final int LOW = 0x01;
    /**
     * 44100 / 2000 = 22.05, so 22 frames make one 2 kHz cycle: 11 high and 11 low.
     */
    private static final int PULSE_FRAMES = 22;

    static byte[] encodePulses(double seconds, PhaseType phase, int n) {
        // Example: 0.2 seconds gives 8820 frames, a buffer of 17640 bytes.
        int frames = (int) Math.round(seconds * SAMPLE_RATE);
        byte[] out = idle(frames);
        for (int p = 0; p < n; p++) {
            // Multiplying in long keeps frames * p from overflowing int. Example: 8820 frames and
            // n = 4 give slot starts of 0, 2205, 4410 and 6615.
            int start = (int) ((long) frames * p / n);
            // Clips the pulse at the buffer end when a slot is shorter than 22 frames. With n = 0
            // the buffer stays idle.
            int end = Math.min(frames, start + PULSE_FRAMES);
            for (int f = start; f < end; f++) {
                int level = (f - start < PULSE_FRAMES / 2) ? HIGH : LOW;
                out[2 * f] = (byte) level;
                out[2 * f + 1] = (byte) level;
            }
        }
        return out;
    }

    static byte[] encodeFrame(char[] chars, double rate, boolean flag, int leadBits, int factor, int mode) {
        int bits = leadBits + 8 * chars.length;
        // Example: rate 4000 and factor 1 give 11.025 frames a bit. Bit 3 then runs from frame
        // round(33.075) = 33 to round(44.1) = 44, with its middle at round(38.5875) = 39.
        double bitFrames = SAMPLE_RATE / rate * factor;
        // Computed the same way as the last bit's end, so the final loop fills exactly to the
        // buffer end.
        int frames = (int) Math.round(bits * bitFrames);
        byte[] out = idle(frames);
        boolean high = flag;
        for (int b = 0; b < bits; b++) {
            boolean one = b >= leadBits && ((chars[(b - leadBits) / 8] >> (7 - (b - leadBits) % 8)) & 1) == 1;
            int start = (int) Math.round(b * bitFrames);
            int middle = (int) Math.round((b + 0.5) * bitFrames);
            int end = (int) Math.round((b + 1) * bitFrames);
            // Toggling before each bit makes the edge at the bit's start. With flag false, the
            // first bit starts high.
            high = !high;
            for (int f = start; f < end; f++) {
                // The mid-bit toggle fires only when middle falls inside [start, end).
                if (one && f == middle) {
                    high = !high;
                }
                int level = high ? HIGH : LOW;
                out[2 * f] = (byte) level;
                if (mode == 1) {
                    out[2 * f + 1] = (byte) level;
                } else if (mode == 2) {
                    // Mirrors the level about 0x80, so 0xFF becomes 0x01 and 0x01 becomes 0xFF.
                    // With mode 0 or any other value, the right byte stays idle.
                    out[2 * f + 1] = (byte) (HIGH + LOW - level);
                }
            }
        }
        return out;
    }

    private static byte[] idle(int frames) {
        byte[] out = new byte[2 * frames];
        java.util.Arrays.fill(out, (byte) IDLE);
        return out;
    }
}
