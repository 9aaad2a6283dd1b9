/*
 * Drives whole swipe and PIN jobs. Each test queues the reader's answer frames, starts a job on
 * the controller, then waits through Events for the listener callbacks, checking their order, the
 * decoded fields and the command bytes the controller played. Answers are consumed in order across
 * all the jobs of one test, so each job queues exactly the frames it needs, and a job that ends
 * must leave the controller idle. Played commands are read back as bytes by skipping their lead
 * tone and lead bits.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.Answers.badCrc;
import static com.bbpos.cswiper.Answers.bytes;
import static com.bbpos.cswiper.Answers.concat;
import static com.bbpos.cswiper.Answers.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.bbpos.cswiper.CSwiperController.PINKey;
import com.bbpos.cswiper.CSwiperController.PINKeyLocation;
import com.bbpos.cswiper.CSwiperController.PINMode;
import com.bbpos.cswiper.stub.CardReaderStub;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** Card swipe and PIN entry, through CSwiperController and a listener. */
public class SwipeJobsTest extends ReaderTestBase {
    /**
     * Ten-byte key serial number; the listener reports it back as the lower-case hex string
     * ffff9876543210e00001.
     */
    static final int[] KSN = {0xff, 0xff, 0x98, 0x76, 0x54, 0x32, 0x10, 0xe0, 0x00, 0x01};
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    static final String KCV = "0102030405060708";
    /**
     * Acknowledgement frame f1 02 01 00; with 00 in place of the 01, a swipe ends in onError "-6 "
     * and a PIN entry ends in "-8 ".
     */
    private static final byte[] ACK = frame(0xf1, 0x02, 0x01, 0x00);

    /**
     * 26 bytes: the text, then spaces; the decoded cardholder name stops before the caret.
     */
    static int[] name() {
        int[] name = bytes(26, ' ');
        String text = "SMITH/JOHN^";
        for (int i = 0; i < text.length(); i++) {
            name[i] = text.charAt(i);
        }
        return name;
    }

    /** Format 0x36: PAN 412345XXXXXX6789, expiry 2512, name, KSN, track lengths, tracks. */
    static int[] card36() {
        // Track data is 120 bytes of 0x5a, so encTracks comes back as 240 hex characters; the
        // expiry bytes 0x12 0x25 come back as "2512".
        return concat(new int[] {0x36, 16, 0x41, 0x23, 0x45, 0x67, 0x89, 0x12, 0x25}, name(), KSN,
                new int[] {0, 0x25}, bytes(120, 0x5a));
    }

    /** The bytes of the index-th command played, after its lead tone and lead bits. */
    int[] played(int index, int toneFrames, int leadBits) {
        // A toneFrames value of 8820 is 0.2 s of lead tone at 44100 frames a second, as in
        // WaveEncoderTest.
        return CommandBuilderTest.readBytes(reader.commands().get(index), toneFrames, leadBits);
    }

    @Test
    public void swipeReportsTheCardItsCrcErrorOrTheTimeout() {
        reader.answer(ACK, frame(card36()));
        controller.startCSwiper();
        @SuppressWarnings("unchecked")
        HashMap<String, String> card = (HashMap<String, String>) events.await("onDecodeCompleted");
        assertEquals("[onWaitingForDevice, onWaitingForCardSwipe, onCardSwipeDetected, onDecodeCompleted]",
                events.names.toString());
        assertEquals("412345XXXXXX6789", card.get("maskedPAN"));
        assertEquals("2512", card.get("expiryDate"));
        assertEquals("SMITH/JOHN", card.get("cardholderName"));
        assertEquals("ffff9876543210e00001", card.get("ksn"));
        assertEquals(240, card.get("encTracks").length());
        assertIdle();

        reader.answer(ACK, badCrc(card36()));
        controller.startCSwiper();
        assertEquals(DecodeResult.DECODE_CRC_ERROR, events.await("onDecodeError"));

        // Only the acknowledgement is queued, so no card arrives and the job ends in onTimeout.
        reader.answer(ACK);
        controller.startCSwiper();
        events.await("onWaitingForCardSwipe");
        events.await("onTimeout");
        assertIdle();
    }

    @Test
    public void swipeSendsTheWorkingKeysOrRandomNumber() {
        reader.answer(ACK, frame(card36()));
        controller.startCSwiper(1, new String[] {KEY}, new String[] {KCV});
        events.await("onDecodeCompleted");
        // Bytes 6 to 21 are the 16 key bytes 00 11 … ff, so bytes 20 and 21 are the key's last two
        // bytes and byte 22 is the first KCV byte.
        int[] command = played(0, 8820, 16);
        assertArrayEquals(new int[] {7, 28, 0, 0, 1, 0, 0x00, 0x11}, Arrays.copyOf(command, 8));
        assertArrayEquals(new int[] {0xee, 0xff, 0x01}, Arrays.copyOfRange(command, 20, 23));

        int sent = reader.commands().size();
        reader.answer(ACK, frame(card36()));
        controller.startCSwiperWithRandomNumber("0102030405060708");
        events.await("onDecodeCompleted");
        // The 8 bytes of the random number follow two zero bytes; the length byte 10 counts all of
        // them.
        assertArrayEquals(new int[] {0x1c, 10, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8}, played(sent, 8820, 16));

        sent = reader.commands().size();
        reader.answer(ACK, frame(card36()));
        controller.startCSwiper("0102", "AABBCC");
        events.await("onDecodeCompleted");
        // Both strings are hex-decoded and sent one after the other, 01 02 then aa bb cc; with the
        // two zeros this makes 7 bytes.
        assertArrayEquals(new int[] {0x1c, 7, 0, 0, 1, 2, 0xaa, 0xbb, 0xcc}, played(sent, 8820, 16));

        reader.answer(frame(0xf1, 0x02, 0x00, 0x00));
        controller.startCSwiperWithRandomNumber("0102030405060708");
        assertEquals("-6 ", events.await("onError"));
        assertIdle();
    }

    @Test
    public void swipeWithAmountAsksForThePinAndDeliversTheEpbWithTheCard() {
        // Format 0x51 packs only the first four and last four PAN digits, which gives the mask
        // 4123XXXXXXXX6789.
        int[] card51 = concat(new int[] {0x51, 16, 0x41, 0x23, 0x67, 0x89, 0x12, 0x25}, name(), KSN,
                new int[] {0, 0x25}, bytes(64, 0x5a), new int[] {1});
        int[] epb = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88};
        // After the card come the PIN-entry acknowledgement f1 02 01 01 and two 0x98 key frames,
        // read as KEY_PIN for 10 and KEY_ENTER for 0x0d. Last comes a 0x99 frame whose length 18
        // is the 10 KSN bytes plus the 8-byte EPB.
        reader.answer(ACK, frame(card51), frame(0xf1, 0x02, 0x01, 0x01), frame(0x98, 0x01, 10),
                frame(0x98, 0x01, 0x0d), frame(concat(new int[] {0x99, 18}, KSN, epb)));
        controller.startCSwiper("12.5", 1, 16, new String[] {KEY}, new String[] {KCV});
        @SuppressWarnings("unchecked")
        HashMap<String, String> result = (HashMap<String, String>) events.await("onDecodeCompleted");
        assertEquals("[onWaitingForDevice, onWaitingForCardSwipe, onCardSwipeDetected, onWaitingForPinEntry, "
                + "onPinEntryDetected, onPinEntryDetected, onEPBDetected, onDecodeCompleted]", events.names.toString());
        assertEquals(Arrays.asList(PINKey.KEY_PIN, PINKey.KEY_ENTER), events.values.subList(4, 6));
        assertEquals("4123XXXXXXXX6789", result.get("maskedPAN"));
        assertEquals("1122334455667788", result.get("epb"));
        assertEquals("ffff9876543210e00001", result.get("ksnForEPB"));
        // The amount 12.5 is sent as 12 50 after ff ff, followed by the arguments 16 and 1 and
        // then the key's first byte.
        assertArrayEquals(new int[] {0x1e, 33, 0, 0, 0xff, 0xff, 0x12, 0x50, 16, 1, 0}, Arrays.copyOf(played(0, 8820, 16), 11));
        assertIdle();
    }

    @Test
    public void pinEntryTakesKeyLocationsWhileItRuns() {
        reader.answer(frame(0xf1, 0x02, 0x00, 0x00));
        controller.startPinEntry();
        assertEquals("-8 ", events.await("onError"));
        assertArrayEquals(new int[] {0x10, 2, 0, 0}, played(0, 8820, 16));

        // The key frame is held until three commands have been played, the third being the key
        // location sent below, so it cannot arrive before sendPINKeyLocation.
        reader.answer(frame(0xf1, 0x02, 0x01, 0x01)).answerAfterCommand(3, frame(0x98, 0x01, 0x10));
        controller.startPinEntry(PINMode.ZIP_CODE);
        events.await("onWaitingForPinEntry");
        controller.sendPINKeyLocation(PINKeyLocation.LOCATION_5);
        assertEquals(PINKey.KEY_ENTER_WITHOUT_PIN, events.await("onPinEntryDetected"));
        events.await("onDecodeCompleted");
        assertIdle();
        assertArrayEquals(new int[] {0x10, 3, 0, 0, PINMode.ZIP_CODE.ordinal()}, played(1, 8820, 16));
        // The key location command is played with no lead tone and 80 lead bits.
        assertArrayEquals(new int[] {0x20, 3, 0, 0, 5}, played(2, 0, 80));
    }

    @Test
    public void stopInterruptsAWaitingSwipeAndPlugChangesAreReported() {
        // The second answer needs 99 commands and so never comes; the recorder hears silence and
        // the swipe keeps waiting until it is stopped.
        reader.answer(ACK).answerAfterCommand(99, ACK);
        controller.startCSwiper();
        events.await("onWaitingForCardSwipe");
        controller.stopCSwiper();
        events.await("onInterrupted");
        assertIdle();

        controller.startCSwiper();
        // Stopped right after starting, the job still ends in onInterrupted and leaves the
        // controller idle.
        controller.stopCSwiper();
        events.await("onInterrupted");
        assertIdle();

        controller.setDetectDeviceChange(true);
        CardReaderStub.plug(context, false);
        events.await("onDeviceUnplugged");
        CardReaderStub.plug(context, true);
        events.await("onDevicePlugged");
    }
}
