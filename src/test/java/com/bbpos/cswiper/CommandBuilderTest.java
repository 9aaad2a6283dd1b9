/*
 * Checks command byte layouts by decoding each builder's PCM back into bytes with
 * WaveEncoderTest.readBits. ExchangeJobsTest reuses readBytes on the commands the stub reader
 * records. Each call names where the frame starts and how many lead bits the builder wrote: frame
 * 0 for plain frames, or TONE_FRAMES after a lead tone.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbpos.cswiper.CommandBuilder.Command;
import com.bbpos.cswiper.CSwiperController.PINKeyLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandBuilderTest {
    /**
     * 11.025 frames a bit, the same as encodeFrame's bit width at rate 4000 with factor 1.
     */
    private static final double BIT = 44100 / 4000.0;
    /** The 0.2 s lead tone that framed commands start with. */
    private static final int TONE_FRAMES = 8820;

    /** Reads the bytes of a command frame that starts at firstFrame after leadBits lead bits. */
    static int[] readBytes(byte[] pcm, int firstFrame, int leadBits) {
        // Counts the bits from firstFrame to the end of the buffer and drops the lead bits.
        // Example: 80 lead bits plus 5 bytes fill 1323 frames, and round(1323 / 11.025) - 80 = 40
        // bits.
        int count = (int) Math.round((pcm.length / 2 - firstFrame) / BIT) - leadBits;
        int[] bits = WaveEncoderTest.readBits(pcm, 0, firstFrame, BIT, leadBits + count);
        // Whole bytes only; trailing bits that do not fill a byte are ignored.
        int[] bytes = new int[count / 8];
        for (int i = 0; i < bytes.length * 8; i++) {
            // Shifting left assembles each byte MSB first, the order in which encodeFrame writes
            // bits.
            bytes[i / 8] = (bytes[i / 8] << 1) | bits[leadBits + i];
        }
        return bytes;
    }

    @Test
    public void pinKeyLocationsCarryTheReaderKeyCodes() {
        // Indexed by ordinal, so the codes must stay in the enum's declaration order.
        int[] codes = {1, 4, 8, 2, 5, 9, 3, 6, 10, 11, 7, 12};
        for (PINKeyLocation location : PINKeyLocation.values()) {
            byte[] pcm = CommandBuilder.buildPinKeyLocation(Command.SEND_PIN_KEY_LOCATION, false, location);
            assertArrayEquals(location.name(), new int[] {0x20, 3, 0, 0, codes[location.ordinal()]}, readBytes(pcm, 0, 80));
        }
    }

    @Test
    public void amountIsPackedAsBcdWithLeadingZerosAsF() {
        // "12.5" becomes the eight digits FFFF1250: four bytes of BCD, two of them fraction
        // digits, with the unused leading digits set to F.
        byte[] pcm = CommandBuilder.buildWkCommand(Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT, false, "12.5", 0, 16, null, null);
        assertArrayEquals(new int[] {0x1e, 8, 0, 0, 0xff, 0xff, 0x12, 0x50, 16, 0}, readBytes(pcm, TONE_FRAMES, 16));
    }

    @Test
    public void swipeAmountReadsTheSameInAnyLocaleAndMustFitEightDigits() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // Germany writes a comma as the decimal separator, so a locale-dependent parse or format
        // would change the bytes. The finally block puts the old locale back for other tests.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            byte[] pcm = CommandBuilder.buildSwipeWithKeys(Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT, false, "12.5", 0, 16, null, null);
            assertArrayEquals(new int[] {0x1e, 8, 0, 0, 0xff, 0xff, 0x12, 0x50, 16, 0}, readBytes(pcm, TONE_FRAMES, 80));
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // the lead tone alone, with no command after it
        assertEquals(TONE_FRAMES * 2, CommandBuilder.buildSwipeWithKeys(Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT, false, "1000000", 0, 16, null, null).length);
    }

    @Test
    public void workingKeysAreSentAsHex() {
        String[] keys = {"00112233445566778899AABBCCDDEEFF"};
        String[] checks = {"0102030405060708"};
        byte[] pcm = CommandBuilder.buildWkCommand(Command.ENABLE_SWIPE_WITH_WK, false, null, 1, 16, keys, checks);
        // 30 bytes in all: the four header bytes, 1 and 0, the 16 key bytes parsed from hex, and
        // the 8 check bytes. The last byte is 0x08, from the check string's final digits.
        int[] bytes = readBytes(pcm, TONE_FRAMES, 16);
        assertEquals(30, bytes.length);
        assertArrayEquals(new int[] {7, 28, 0, 0, 1, 0, 0x00, 0x11}, java.util.Arrays.copyOf(bytes, 8));
        assertEquals(0x08, bytes[29]);
    }

    @Test
    public void batchLengthCountsEightBytesBeyondTheApdu() {
        byte[] pcm = CommandBuilder.buildBatchExchange(Command.BATCH_EXCHANGE_APDU, false, false, "12", "20231231235959", "00A40400", 4);
        // 0x0c is 12, the 4 APDU bytes plus 8. Those 8 are the 0x12 from the first field and 7 BCD
        // bytes from the 14-digit second field.
        assertArrayEquals(new int[] {0x21, 0xff, 0, 0, 0x00, 0x0c, 0x12, 0x20, 0x23, 0x12, 0x31, 0x23, 0x59, 0x59, 0x00, 0xa4, 0x04, 0x00},
                readBytes(pcm, 0, 16));
    }

    @Test
    public void buildersReturnNothingForCommandsTheyDoNotTake() {
        // A builder given a command it does not handle returns an empty array, not null.
        assertEquals(0, CommandBuilder.buildApduCommand(Command.GET_DEVICE_INFO, false, "00", 1).length);
        assertEquals(0, CommandBuilder.buildPinKeyLocation(Command.GET_KSN, false, PINKeyLocation.LOCATION_1).length);
        assertEquals(0, CommandBuilder.buildPinEntryCommand(Command.PIN_ENTRY, false, null).length);
        assertEquals(0, CommandBuilder.buildDeviceCommand(Command.EXCHANGE_DATA, false).length);
    }
}
