/*
 * Covers jobs whose results come back through listener callbacks. Each test queues answers, calls
 * the controller, takes the next matching callback with events.await, and ends by checking the
 * controller is idle. Some tests also decode the command the reader recorded, via
 * reader.commands() and CommandBuilderTest.readBytes, to check what was sent.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.Answers.bytes;
import static com.bbpos.cswiper.Answers.concat;
import static com.bbpos.cswiper.Answers.exchange;
import static com.bbpos.cswiper.Answers.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** KSN, keys, APDU, data exchange, ViPOS and encryption, through CSwiperController and a listener. */
public class ExchangeJobsTest extends ReaderTestBase {
    private static final byte[] ACK = frame(0xf1, 0x02, 0x01, 0x00);
    /**
     * Differs from ACK only in its third byte, 0 instead of 1.
     */
    private static final byte[] REFUSAL = frame(0xf1, 0x02, 0x00, 0x00);

    @Test
    public void ksnArrivesThroughTheListener() {
        reader.answer(frame(concat(new int[] {0x02, 0x0a}, SwipeJobsTest.KSN)));
        controller.getCSwiperKsn();
        assertEquals("ffff9876543210e00001", events.await("onGetKsnCompleted"));
        assertIdle();
    }

    @Test
    public void masterKeyAndKeySelectionEndOnTheAcknowledgement() {
        reader.answer(ACK);
        controller.setMasterKey(SwipeJobsTest.KEY, 16);
        // setMasterKey reports ACK as true and REFUSAL as false, both through
        // onSetMasterKeyCompleted.
        assertEquals(true, events.await("onSetMasterKeyCompleted"));
        reader.answer(REFUSAL);
        controller.setMasterKey(SwipeJobsTest.KEY, 16);
        assertEquals(false, events.await("onSetMasterKeyCompleted"));

        reader.answer(ACK);
        controller.setKey(1);
        // setKey has no success callback, so only the return to idle is checked. A refusal comes
        // back as onError -6 with an empty message.
        awaitIdle();
        reader.answer(REFUSAL);
        controller.setKey(1);
        assertEquals("-6 ", events.await("onError"));
        assertIdle();
    }

    @Test
    public void apduAndBatchResponsesArrive() {
        reader.answer(frame(0x1b, 0x02, 0x90, 0x00));
        controller.exchangeAPDU("00A4040000");
        assertEquals("9000", events.await("onApduResponseReceived"));
        // a length byte above 127 still counts as unsigned
        reader.answer(frame(concat(new int[] {0x1b, 130}, bytes(130, 0x61))));
        controller.exchangeAPDU("00B0000082");
        // 130 data bytes become 260 hex characters.
        assertEquals(260, ((String) events.await("onApduResponseReceived")).length());

        HashMap<Integer, String[]> batch = new HashMap<Integer, String[]>();
        batch.put(1, new String[] {"12", "20231231235959", "00A40400"});
        batch.put(2, new String[] {"0A", "20231231235959", "00B00000"});
        // Two answers for the two batch entries: 9000 pairs with entry 1 and 6a82 with entry 2.
        reader.answer(frame(0x21, 0x02, 0x90, 0x00), frame(0x21, 0x02, 0x6a, 0x82));
        // The number of commands recorded before the batch. sent + 1 is therefore the batch's
        // second command, whose byte 6 is 0x0a from entry 2's "0A".
        int sent = reader.commands().size();
        controller.batchExchangeAPDU(batch);
        assertEquals("{1=9000, 2=6a82}", events.await("onBatchApduResponseReceived").toString());
        assertEquals(0x0a, CommandBuilderTest.readBytes(reader.commands().get(sent + 1), 0, 16)[6]);
        assertIdle();
    }

    @Test
    public void exchangedDataComesBackAsBytesOrAnErrorOnSilence() {
        reader.answer(exchange(0xaa, 0xbb));
        controller.exchangeData(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {(byte) 0xaa, (byte) 0xbb}, (byte[]) events.await("onExchangeDataReceived"));
        reader.answer(exchange(0x01));
        controller.exchangeData("0A0B");
        assertArrayEquals(new byte[] {1}, (byte[]) events.await("onExchangeDataReceived"));

        // No answer is queued this time, so the reader stays silent and the error is -10 with an
        // empty message.
        controller.exchangeData("0A0B");
        assertEquals("-10 ", events.await("onError"));
        assertIdle();
    }

    @Test
    public void viposRequestsReturnTheMappingAndTheEpb() {
        reader.answer(exchange(concat(new int[] {1, 1}, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9})));
        controller.getPinPadMappingFromViPOS();
        // The answer's data is 1, 1 and then the ten bytes 0..9. Only the ten bytes appear in the
        // mapping, so the leading pair is not part of it.
        assertEquals("00010203040506070809", events.await("onReturnPinPadMappingFromViPOS"));
        // the request goes out with command set 1 in the two bytes before its data
        int[] request = CommandBuilderTest.readBytes(reader.commands().get(0), 2205, 16);
        assertArrayEquals(new int[] {0x22, 0xff, 0, 0, 0, 3, 0, 1, 1}, request);

        reader.answer(exchange(concat(new int[] {2, 1}, bytes(8, 0x5c))));
        controller.getEPBFromViPOS("1234", "5678");
        // Eight bytes of 0x5c after the leading 2, 1 give the 16 hex characters of the EPB.
        assertEquals("5c5c5c5c5c5c5c5c", events.await("onReturnEPBFromViPOS"));
        // an answer too short for its mapping is an error
        reader.answer(exchange(1, 1, 0, 1));
        controller.getPinPadMappingFromViPOS();
        assertEquals("-10 ", events.await("onError"));
        assertIdle();
    }

    @Test
    public void encryptionReturnsTheKsnAndEncryptedData() {
        // The length byte 40 matches the 16 + 16 + 8 bytes that follow. ksn is the first 16 bytes
        // as 32 hex characters, encryptedData the next 16, and encryptedCardData the last 8.
        int[] answer = concat(new int[] {0x1a, 40}, bytes(16, 0x11), bytes(16, 0x22), bytes(8, 0x33));
        reader.answer(frame(answer));
        controller.encryptData("0102030405060708");
        @SuppressWarnings("unchecked")
        HashMap<String, String> result = (HashMap<String, String>) events.await("onEncryptDataCompleted");
        assertEquals(32, result.get("ksn").length());
        assertEquals("22222222222222222222222222222222", result.get("encryptedData"));
        assertEquals("3333333333333333", result.get("encryptedCardData"));

        reader.answer(frame(answer));
        int sent = reader.commands().size();
        controller.encryptData("ABCDEF", SwipeJobsTest.KEY);
        events.await("onEncryptDataCompleted");
        // Decoded after the 8820-frame lead tone. "ABCDEF" is sent as the bytes ab cd ef followed
        // by 0x00, under a length byte of 21.
        int[] command = CommandBuilderTest.readBytes(reader.commands().get(sent), 8820, 16);
        assertArrayEquals(new int[] {0x1a, 19 + 2, 0, 0, 0xab, 0xcd, 0xef, 0x00}, Arrays.copyOf(command, 8));
        assertIdle();
    }
}
