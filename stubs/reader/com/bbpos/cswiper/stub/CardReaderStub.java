/*
 * Stand-in for the card reader, a device that can't be had here: for tests and examples under
 * Robolectric, never part of the library's jar. It hears every command the library plays
 * (ShadowAudioTrack's data listener) and feeds the recorder (ShadowAudioRecord's source) the
 * answers its caller hands it, modulated as the reader sends them. It builds no frame, checks no
 * command and has no answer of its own.
 */
package com.bbpos.cswiper.stub;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class CardReaderStub
        implements ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {
    private static final int SAMPLE_RATE = 44100;
    private static final double HALF_BIT = SAMPLE_RATE / 2000.0 / 2;
    private static final short LEVEL = 10000;
    private static final int GAP = SAMPLE_RATE / 8;

    private final List<byte[]> commands = new ArrayList<byte[]>();
    /** Each answer: the frame, and how many commands must have been played before it is sent. */
    private final ArrayDeque<Object[]> answers = new ArrayDeque<Object[]>();
    private short[] samples = new short[0];
    /** When the last command played has been heard in full (8-bit stereo, 88200 bytes a second). */
    private long heardAt;
    private int position;

    /** Becomes the recorder's source and the player's listener until the Robolectric test ends. */
    public static CardReaderStub attach() {
        CardReaderStub reader = new CardReaderStub();
        ShadowAudioRecord.setSource(reader);
        ShadowAudioTrack.addAudioDataListener(reader);
        return reader;
    }

    /** Plugs (a headset with a microphone) or unplugs the reader: the sticky headset broadcast. */
    public static void plug(Context context, boolean present) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", present ? 1 : 0);
        intent.putExtra("microphone", present ? 1 : 0);
        context.sendStickyBroadcast(intent);
    }

    /** Queues frames that the recorder hears in order, each after a short silence. */
    public synchronized CardReaderStub answer(byte[]... frames) {
        for (byte[] frame : frames) {
            answers.add(new Object[] {frame, 0});
        }
        return this;
    }

    /**
     * Queues a frame that is sent only once the library has played commandCount commands in all
     * and the last of them has been heard in full; until then the recorder hears silence at the
     * pace of real time.
     */
    public synchronized CardReaderStub answerAfterCommand(int commandCount, byte[] frame) {
        answers.add(new Object[] {frame, commandCount});
        return this;
    }

    /** The commands the library played so far, as the 8-bit stereo PCM it wrote. */
    public synchronized List<byte[]> commands() {
        return new ArrayList<byte[]>(commands);
    }

    /**
     * The format argument is ignored: the time a command takes to be heard is always reckoned at
     * 88200 bytes a second, whatever encoding, rate or channel count the track has.
     */
    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        commands.add(data.clone());
        heardAt = System.currentTimeMillis() + data.length * 1000L / 88200;
        notifyAll();
    }

    /**
     * The isBlocking argument is ignored: every call returns size samples, with silence where no
     * answer is due. A real AudioRecord read in non-blocking mode returns only what has already
     * been captured.
     */
    @Override
    public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++) {
            if (position == samples.length) {
                samples = next(size - i);
                position = 0;
            }
            buffer[offset + i] = samples[position++];
        }
        return size;
    }

    private short[] next(int wanted) {
        Object[] answer = answers.peek();
        if (answer == null) {
            return new short[wanted];
        }
        int needed = (Integer) answer[1];
        if (commands.size() < needed || (needed > 0 && System.currentTimeMillis() < heardAt)) {
            try {
                wait(Math.max(1, wanted * 1000L / SAMPLE_RATE));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new short[wanted];
        }
        answers.poll();
        return modulate((byte[]) answer[0]);
    }

    /**
     * Silence, 64 half-bit pulses, one full-bit sync pulse, then each bit MSB first (a bit equal
     * to the one before as two half-bit pulses, a changed bit as one full-bit pulse), two
     * padding bytes and silence. Pulse edges fall on rounded multiples of a half bit.
     */
    static short[] modulate(byte[] frame) {
        List<Integer> halves = new ArrayList<Integer>();
        for (int i = 0; i < 64; i++) {
            halves.add(1);
        }
        halves.add(2);
        int previous = 1;
        byte[] padded = new byte[frame.length + 2];
        System.arraycopy(frame, 0, padded, 0, frame.length);
        for (byte b : padded) {
            for (int i = 7; i >= 0; i--) {
                int bit = (b >> i) & 1;
                if (bit == previous) {
                    halves.add(1);
                    halves.add(1);
                } else {
                    halves.add(2);
                }
                previous = bit;
            }
        }
        int total = 0;
        for (int h : halves) {
            total += h;
        }
        short[] out = new short[GAP + (int) Math.round(total * HALF_BIT) + GAP];
        int edge = 0;
        short level = LEVEL;
        for (int h : halves) {
            int start = GAP + (int) Math.round(edge * HALF_BIT);
            edge += h;
            int end = GAP + (int) Math.round(edge * HALF_BIT);
            for (int s = start; s < end; s++) {
                out[s] = level;
            }
            level = (short) -level;
        }
        return out;
    }
}
