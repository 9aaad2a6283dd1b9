/*
 * Assembles demodulated bits into byte frames and hands each finished frame to a reader through
 * two alternating buffers. The caller feeds bits one at a time to writeBit and moves the decoder
 * between IDLE, PREAMBLE and DATA with setState. A frame closes in SILENCE mode when the state
 * drops from DATA to IDLE, and in LENGTH mode when the byte count reaches dataLength plus
 * preambleLength. Closing a frame sets swapped; getPayload then copies size bytes out and clears
 * it. While swapped is set, no later frame is handed off unless PREAMBLE is entered. The
 * constructor turns the sample rate and base frequency into timing thresholds, counted in samples,
 * that are read through getters.
 */
package com.bbpos.cswiper;

final class SignalDecoder {

    enum State {
        IDLE, PREAMBLE, DATA
    }

    State state = State.IDLE;
    /**
     * Samples per bit, sampleRate divided by baseFrequency; every threshold is a multiple of it.
     */
    double ratio;
    /**
     * True while a finished frame waits in payloadBuffer; set on hand-off, cleared by getPayload
     * or by entering PREAMBLE.
     */
    boolean swapped = false;

    // Double buffer: bits are written into currentBuffer, a finished frame is handed off through
    // payloadBuffer
    private byte[] firstBuffer = new byte[2 * 1024];
    private byte[] secondBuffer = new byte[2 * 1024];
    private byte[] currentBuffer = firstBuffer;
    private byte[] payloadBuffer = null;
    /**
     * Index of the byte being filled; it never passes 2047, so bits past the end keep overwriting
     * the last byte.
     */
    private int byteIndex = 0;
    /**
     * Byte count of the handed-off frame, used by getPayload.
     */
    private int size = 0;

    private int preambleLength = 0;
    private int dataLength = 0;

    // Mask of the next bit to write, MSB first
    private byte bit = -128;

    /**
     * Chooses how a frame ends: on leaving DATA (SILENCE) or on a byte count (LENGTH).
     */
    public SwipeDecoder.TimeoutMode signalType;
    public int sampleRate;
    public int baseFrequency;

    // First byte of the frame being collected, and whether it has been read.
    private byte lastByte;
    private boolean lastByteValid;

    // Timing thresholds (in sample counts)
    private double quarterBit;
    private double fortyPercentBit;
    private double sixtyPercentBit;
    private double threeQuarterBit;
    private double oneAndQuarterBit;
    private double oneAndThreeQuarterBit;
    private double twoAndQuarterBit;
    private double sixBit;

    private CryptoUtils[] handlers;

    public SignalDecoder(SwipeDecoder.TimeoutMode signalType, int baseFrequency, int sampleRate, CryptoUtils[] handlers) {
        this.handlers = handlers;
        this.signalType = signalType;
        // The rate starts at 44100, and only a passed rate of exactly 16000 replaces it; any other
        // argument is ignored. For example, baseFrequency 2000 gives ratio 22.05 at 44100 and 8.0
        // at 16000.
        this.sampleRate = 44100;
        this.baseFrequency = baseFrequency;
        this.ratio = ((double) this.sampleRate) / ((double) this.baseFrequency);
        computeThresholds();

        if (sampleRate == 16000) {
            this.sampleRate = sampleRate;
            this.ratio = ((double) this.sampleRate) / ((double) this.baseFrequency);
            computeThresholds();
        }

        reset();
    }

    final void reset() {
        this.state = State.IDLE;

        // Fresh arrays instead of clearing the old ones, so the decoder drops any reference to
        // buffers used before.
        this.firstBuffer = new byte[2 * 1024];
        this.secondBuffer = new byte[2 * 1024];
        this.currentBuffer = firstBuffer;
        this.payloadBuffer = null;
        this.byteIndex = 0;
        this.size = 0;
        this.bit = -128;
        this.swapped = false;
        this.preambleLength = 0;
        this.dataLength = 0;
        this.lastByte = 0;
        this.lastByteValid = false;
    }

    final void writeBit(byte b) {
        // Only 0 clears and 1 sets the masked bit; any other value leaves it unchanged, yet the
        // mask still advances.
        if (b == 0) {
            currentBuffer[byteIndex] = (byte) (currentBuffer[byteIndex] & ~bit);
        } else if (b == 1) {
            currentBuffer[byteIndex] = (byte) (currentBuffer[byteIndex] | bit);
        }

        // Shifting a byte sign-extends, so -128 (0x80) becomes -64 (0xC0), and clearing bit 7
        // gives 64 (0x40). Without that step the top bit would stay set. The mask runs 0x80, 0x40
        // down to 0x01, then 0.
        bit >>= 1;
        bit &= ~(1 << 7);

        // This runs before byteIndex advances. When the eighth bit of the first byte lands,
        // byteIndex is still 0, so lastByte holds the first byte from the ninth bit onward and
        // keeps it.
        if (byteIndex < 2) {
            if (byteIndex == 0) {
                lastByte = 0;
                lastByteValid = false;
            } else if (byteIndex == 1) {
                lastByte = currentBuffer[0];
                lastByteValid = true;
            }
        }

        if (bit == 0) {
            bit = -128;

            if (byteIndex < 2 * 1024 - 1) {
                byteIndex++;
            }

            if (signalType != SwipeDecoder.TimeoutMode.SILENCE) {
                if (signalType == SwipeDecoder.TimeoutMode.LENGTH) {
                    if (handlers != null) {

                        // The first byte, read unsigned.
                        int n = currentBuffer[0] & 0xFF;
                        // Once the first byte is complete, it must be zero and the handler array
                        // non-empty; otherwise the decoder drops to IDLE.
                        if (byteIndex == 1) {
                            boolean expected = false;
                            for (CryptoUtils handler : handlers) {
                                if (n == 0) {
                                    dataLength = 0;
                                    expected = true;
                                    break;
                                }
                            }
                            if (!expected) {
                                setState(State.IDLE);
                            }
                        } else if (byteIndex == 4) {
                            for (CryptoUtils handler : handlers) {
                                if (n == 0) {
                                    preambleLength = 0;
                                    break;
                                }
                            }
                        } else if (byteIndex > 4) {
                            // When the completed byte count reaches dataLength plus
                            // preambleLength, the frame closes. If the state changed,
                            // setState(IDLE) has already rewound byteIndex and bit. The hand-off
                            // is skipped while an earlier frame is still unread.
                            if (byteIndex >= (dataLength + preambleLength)) {
                                setState(State.IDLE);
                                if (!swapped) {
                                    if (currentBuffer == firstBuffer) {
                                        currentBuffer = secondBuffer;
                                        payloadBuffer = firstBuffer;
                                    } else {
                                        currentBuffer = firstBuffer;
                                        payloadBuffer = secondBuffer;
                                    }
                                    swapped = true;
                                    byteIndex = 0;
                                    bit = -128;
                                    size = dataLength + preambleLength;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    final void setState(SignalDecoder.State state) {
        SignalDecoder.State previous = this.state;

        // A call with the current state does nothing, so entering PREAMBLE twice doesn't reset the
        // counters again.
        if (state != this.state) {
            this.state = state;

            if (this.state == SignalDecoder.State.IDLE) {
                if (signalType == SwipeDecoder.TimeoutMode.SILENCE) {
                    if (previous == SignalDecoder.State.DATA) {
                        if (!swapped) {
                            if (currentBuffer == firstBuffer) {
                                currentBuffer = secondBuffer;
                                payloadBuffer = firstBuffer;
                            } else {
                                currentBuffer = firstBuffer;
                                payloadBuffer = secondBuffer;
                            }
                            swapped = true;
                            // size counts completed bytes only: after 3 bytes and 5 bits,
                            // byteIndex is 3 and the 5 bits are dropped.
                            size = byteIndex;
                            byteIndex = 0;
                            bit = -128;
                        }
                    }
                }
                // The write position is rewound on every entry to IDLE, in either mode.
                byteIndex = 0;
                bit = -128;
            } else if (this.state == SignalDecoder.State.PREAMBLE) {
                // Clearing swapped allows the next hand-off even if the pending frame was never
                // read.
                swapped = false;
                preambleLength = 0;
                dataLength = 0;
                byteIndex = 0;
                bit = -128;
            } else if (this.state == SignalDecoder.State.DATA) {
                lastByte = 0;
                lastByteValid = false;
            }
        }
    }

    /**
     * Returns a copy of the pending frame and allows the next swap. It needs a finished frame
     * first, because payloadBuffer is null after reset.
     */
    final byte[] getPayload()
    {
        byte[] payload = new byte[size];
        System.arraycopy(payloadBuffer, 0, payload, 0, size);
        // Clearing swapped lets the next frame be handed off. The copy keeps the returned bytes
        // apart from the buffer that will be written again later.
        swapped = false;
        lastByteValid = false;
        lastByte = 0;
        return payload;
    }

    SwipeDecoder.TimeoutMode getMode() {
        return signalType;
    }

    double getBitPeriod() {
        return ratio;
    }

    boolean isFrameReady() {
        return swapped;
    }

    int getSymbolRate() {
        return baseFrequency;
    }

    byte getLastByte() {
        return lastByte;
    }

    boolean isLastByteValid() {
        return lastByteValid;
    }

    double getQuarterBit() {
        return quarterBit;
    }

    double getFortyPercentBit() {
        return fortyPercentBit;
    }

    double getSixtyPercentBit() {
        return sixtyPercentBit;
    }

    double getThreeQuarterBit() {
        return threeQuarterBit;
    }

    double getOneAndQuarterBit() {
        return oneAndQuarterBit;
    }

    double getOneAndThreeQuarterBit() {
        return oneAndThreeQuarterBit;
    }

    double getTwoAndQuarterBit() {
        return twoAndQuarterBit;
    }

    double getSixBit() {
        return sixBit;
    }

    /**
     * Each threshold is ratio times a fixed fraction; ratio 22.05 gives quarterBit 5.5125 and
     * sixBit 132.3.
     */
    private void computeThresholds() {
        quarterBit = ratio * 0.25;
        fortyPercentBit = ratio * 0.4;
        sixtyPercentBit = ratio * 0.6;
        threeQuarterBit = ratio * 0.75;
        oneAndQuarterBit = ratio * 1.25;
        oneAndThreeQuarterBit = ratio * 1.75;
        twoAndQuarterBit = ratio * 2.25;
        sixBit = ratio * 6.0;
    }
}
