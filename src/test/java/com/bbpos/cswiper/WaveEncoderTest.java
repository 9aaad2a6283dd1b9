/*
 * Checks WaveEncoder's 8-bit stereo output at 44100 frames a second. Pulse trains must fill
 * exactly their duration with evenly spaced rising edges. Frames must carry zero lead bits, then
 * each char most significant bit first in F2F form, stretched by the factor. The flag and the mode
 * decide the left level and what the right channel carries.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaveEncoderTest {
    private static final char[] MESSAGE = {0xA5, 0x3C};

    /** Reads count F2F bits from one channel: a 1 changes level in the middle of its bit. */
    static int[] readBits(byte[] pcm, int channel, int firstFrame, double bitFrames, int count) {
        int[] bits = new int[count];
        for (int b = 0; b < count; b++) {
            int early = firstFrame + (int) Math.round((b + 0.25) * bitFrames);
            int late = firstFrame + (int) Math.round((b + 0.75) * bitFrames);
            bits[b] = pcm[2 * early + channel] == pcm[2 * late + channel] ? 0 : 1;
        }
        return bits;
    }

    /**
     * Lead bits stay 0; for example, 0xA5 gives 1 0 1 0 0 1 0 1.
     */
    static int[] bitsOf(int leadBits, char... chars) {
        int[] bits = new int[leadBits + 8 * chars.length];
        for (int i = 0; i < 8 * chars.length; i++) {
            bits[leadBits + i] = (chars[i / 8] >> (7 - i % 8)) & 1;
        }
        return bits;
    }

    @Test
    public void pulsesFillExactlyTheDurationWithEvenlySpacedPulsesOnBothChannels() {
        byte[] pcm = WaveEncoder.encodePulses(0.2, WaveEncoder.PhaseType.IN_PHASE, 5);
        // 0.2 s is 8820 frames at two bytes each.
        assertEquals(17640, pcm.length);
        int starts = 0;
        for (int f = 0; f < pcm.length / 2; f++) {
            assertEquals(pcm[2 * f], pcm[2 * f + 1]);
            boolean rising = (pcm[2 * f] & 0xff) == 0xff && (f == 0 || (pcm[2 * f - 2] & 0xff) == 0x80);
            if (rising) {
                // Pulse k starts at frame 8820k/5 rounded down: 0, 1764, 3528, 5292, 7056.
                assertEquals(8820 * starts / 5, f);
                starts++;
            }
        }
        assertEquals(5, starts);
        assertEquals(4410, WaveEncoder.encodePulses(0.05, WaveEncoder.PhaseType.IN_PHASE, 1).length);
    }

    @Test
    public void frameCarriesLeadBitsThenEachCharMsbFirst() {
        byte[] pcm = WaveEncoder.encodeFrame(MESSAGE, 4000, false, 16, 1, 1);
        double bitFrames = 44100 / 4000.0;
        // A bit lasts 11.025 frames; 16 lead bits plus 16 message bits make 352.8 frames, rounded
        // to 353 frames, which is 706 bytes.
        assertEquals(2 * Math.round(32 * bitFrames), pcm.length);
        assertArrayEquals(bitsOf(16, MESSAGE), readBits(pcm, 0, 0, bitFrames, 32));
        // the level changes at every bit start
        for (int b = 1; b < 32; b++) {
            int before = (int) Math.round(b * bitFrames) - 1;
            // The last frame of each bit must differ from the first frame of the next.
            assertEquals(pcm[2 * before] == pcm[2 * before + 2], false);
        }
    }

    @Test
    public void factorStretchesEachBit() {
        byte[] pcm = WaveEncoder.encodeFrame(MESSAGE, 4000, false, 4, 2, 1);
        double bitFrames = 2 * 44100 / 4000.0;
        // Factor 2 doubles a bit to 22.05 frames; 20 bits make 441 frames, which is 882 bytes.
        assertEquals(2 * Math.round(20 * bitFrames), pcm.length);
        assertArrayEquals(bitsOf(4, MESSAGE), readBits(pcm, 0, 0, bitFrames, 20));
    }

    @Test
    public void flagInvertsAndModePlacesTheRightChannel() {
        byte[] left = WaveEncoder.encodeFrame(MESSAGE, 4000, false, 8, 1, 0);
        byte[] both = WaveEncoder.encodeFrame(MESSAGE, 4000, false, 8, 1, 1);
        byte[] inverted = WaveEncoder.encodeFrame(MESSAGE, 4000, false, 8, 1, 2);
        byte[] flagged = WaveEncoder.encodeFrame(MESSAGE, 4000, true, 8, 1, 1);
        for (int f = 0; f < left.length / 2; f++) {
            // Mode 0 leaves the right channel at 0x80, mode 1 copies the left channel, and mode 2
            // mirrors the left about 0x80; the flag mirrors the left level itself.
            assertEquals(0x80, left[2 * f + 1] & 0xff);
            assertEquals(both[2 * f], both[2 * f + 1]);
            assertEquals(both[2 * f], left[2 * f]);
            assertEquals(0x100, (inverted[2 * f] & 0xff) + (inverted[2 * f + 1] & 0xff));
            assertEquals(0x100, (flagged[2 * f] & 0xff) + (both[2 * f] & 0xff));
        }
    }
}
