package com.bbpos.cswiper;

final class SignalDecoder {
    enum DecoderState {
        IDLE,   // No bits yet
        PREAMBLE, // Collecting preamble bits
        DATA      // Collecting data bits
    }

    private static final int BUFFER_CAPACITY = 2048;
    private DecoderState state;
    private DecoderConfig.FrameMode mode;
    private double bitPeriod;
    private boolean frameReady;
    private byte[] bufferA;
    private byte[] bufferB;
    private byte[] activeBuffer;
    private byte[] completedBuffer;
    private int bitCount;
    private int frameLength;
    private int preambleCount;
    private int headerCount;
    private int symbolRate;
    private int sampleRate;
    private byte bitMask;
    private CryptoUtils[] filters;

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

    DecoderState getState() {
        return state;
    }

    DecoderConfig.FrameMode getMode() {
        return mode;
    }

    double getBitPeriod() {
        return bitPeriod;
    }

    boolean isFrameReady() {
        return frameReady;
    }

    int getSymbolRate() {
        return symbolRate;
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

    public SignalDecoder(DecoderConfig.FrameMode modeType, int symbolRate, int sampleRate, CryptoUtils[] filters) {
        state = DecoderState.IDLE;
        bufferA = new byte[BUFFER_CAPACITY];
        bufferB = new byte[BUFFER_CAPACITY];
        activeBuffer = bufferA;
        completedBuffer = null;
        bitCount = 0;
        frameLength = 0;
        bitMask = (byte) 0b10000000;
        frameReady = false;
        this.filters = filters;
        this.mode = modeType;

        this.sampleRate = 44100;
        this.symbolRate = symbolRate;
        bitPeriod = (double) this.sampleRate / this.symbolRate;
        computeThresholds();

        if (sampleRate == 16000) {
            this.sampleRate = sampleRate;
            bitPeriod = (double) this.sampleRate / this.symbolRate;
            computeThresholds();
        }

        reset();
    }

    final void reset() {
        state = DecoderState.IDLE;
        bufferA = new byte[BUFFER_CAPACITY];
        bufferB = new byte[BUFFER_CAPACITY];
        activeBuffer = bufferA;
        completedBuffer = null;
        bitCount = 0;
        frameLength = 0;
        bitMask = (byte) 0b10000000;
        frameReady = false;
        preambleCount = 0;
        headerCount = 0;
        lastByte = 0;
        lastByteValid = false;
    }

    final void decodeBit(byte bit) {
        // Write the new bit to the active buffer
        if (bit == 0) {
            activeBuffer[bitCount] &= ((byte) (~bitMask));
        } else if (bit == 1) {
            activeBuffer[bitCount] |= bitMask;
        }

        // Shift bit mask for next bit
        bitMask = (byte) (bitMask >> 1);
        bitMask &= (byte) 0b01111111;

        if (bitCount < 2) {
            if (bitCount == 0) {
                lastByte = 0;
                lastByteValid = false;
            } else if (bitCount == 1) {
                lastByte = activeBuffer[0];
                lastByteValid = true;
            }
        }

        // When the mask becomes zero we've completed one byte
        if (bitMask == 0) {
            bitMask = (byte) 0b10000000;
            // Increase bit counter (but not beyond buffer capacity)
            if (bitCount < BUFFER_CAPACITY - 1) {
                bitCount++;
            }

            if (mode == DecoderConfig.FrameMode.SILENCE) {
                // In SILENCE mode bytes simply accumulate.
            } else if (mode == DecoderConfig.FrameMode.LENGTH) {
                if (filters != null) {
                    int thisByteInt = ((int) activeBuffer[0]) & 0xff;

                    // 1) After the first byte, validate it:
                    if (bitCount == 1) {
                        boolean valid = false;
                        for (CryptoUtils filter : filters) {
                            if (thisByteInt == 0) {
                                headerCount = 0;
                                valid = true;
                                break;
                            }
                        }
                        if (!valid) {
                            setState(DecoderState.IDLE);
                        }
                        return;
                    }

                    // 2) After the fourth byte, check the first byte again:
                    else if (bitCount == 4) {
                        for (CryptoUtils filter : filters) {
                            if (thisByteInt == 0) {
                                preambleCount = 0;
                                break;
                            }
                        }
                        return;
                    }
                    // 3) Otherwise, once headerCount + preambleCount bytes are read, we finish:
                    else if (bitCount > 4 && bitCount >= (headerCount + preambleCount)) {
                        // The entire LENGTH packet is now in activeBuffer; we can finish.
                        setState(DecoderState.IDLE);
                        if (!frameReady) {
                            // Swap buffers so the finished frame can be read
                            if (activeBuffer == bufferA) {
                                activeBuffer = bufferB;
                                completedBuffer = bufferA;
                            } else {
                                activeBuffer = bufferA;
                                completedBuffer = bufferB;
                            }
                            frameReady = true;
                            bitCount = 0;
                            bitMask = (byte) 0b10000000;
                            frameLength = headerCount + preambleCount;
                        }
                    }
                }
            }
        }
    }

    final void setState(DecoderState newState) {
        DecoderState oldState = state;
        if (newState != state) {
            state = newState;
            if (state == DecoderState.IDLE) {
                // When returning to IDLE, finalize the frame if data was collected.
                if (mode == DecoderConfig.FrameMode.SILENCE) {
                    if (oldState == DecoderState.DATA) {
                        if (!frameReady) {
                            if (activeBuffer == bufferA) {
                                activeBuffer = bufferB;
                                completedBuffer = bufferA;
                            } else {
                                activeBuffer = bufferA;
                                completedBuffer = bufferB;
                            }
                            frameReady = true;
                            frameLength = bitCount;
                            bitCount = 0;
                            bitMask = (byte) 0b10000000;
                        }
                    }
                } else if (mode == DecoderConfig.FrameMode.LENGTH) {
                }
                bitCount = 0;
                bitMask = (byte) 0b10000000;
            } else if (state == DecoderState.PREAMBLE) {
                frameReady = false;
                preambleCount = 0;
                headerCount = 0;
                bitCount = 0;
                bitMask = (byte) 0b10000000;
            } else if (state == DecoderState.DATA) {
                lastByte = 0;
                lastByteValid = false;
                // Keep bitCount as is.

            }
        }

        if ((oldState != state)
                && !((oldState == DecoderState.IDLE) && (state == DecoderState.PREAMBLE))
                && !((oldState == DecoderState.PREAMBLE) && (state == DecoderState.DATA))
                && !((oldState == DecoderState.DATA) && (state == DecoderState.IDLE))) {
            if (oldState == DecoderState.PREAMBLE) {
            }
        }
    }

    final byte[] extractFrame() {
        byte[] bits = new byte[frameLength];
        System.arraycopy(completedBuffer, 0, bits, 0, frameLength);
        frameReady = false;
        lastByteValid = false;
        lastByte = 0;
        return bits;
    }

    private void computeThresholds() {
        quarterBit = bitPeriod * 0.25;
        fortyPercentBit = bitPeriod * 0.4;
        sixtyPercentBit = bitPeriod * 0.6;
        threeQuarterBit = bitPeriod * 0.75;
        oneAndQuarterBit = bitPeriod * 1.25;
        oneAndThreeQuarterBit = bitPeriod * 1.75;
        twoAndQuarterBit = bitPeriod * 2.25;
        sixBit = bitPeriod * 6.0;
    }
}
