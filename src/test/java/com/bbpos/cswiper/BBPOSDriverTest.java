/*
 * Runs the plug-in through its host-facing calls in the order a host makes them. send is refused
 * before initDriver, and checkAndOpenDevice succeeds after a device-info answer. An exchange
 * answer reaches onReceive, a damaged check byte is reported through onError, and send is refused
 * again after closeDevice. The callback records each outcome in received, and awaitReceived pumps
 * the main looper until enough have arrived.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.Answers.exchange;
import static com.bbpos.cswiper.Answers.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bbpos.cswiper.stub.CardReaderStub;
import com.bbpos.cswiper.wrapper.BBPOSDriver;
import com.chinaums.umsbox.api.BoxDrvCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The driver plug-in as its host app calls it. */
@RunWith(RobolectricTestRunner.class)
public class BBPOSDriverTest {
    /**
     * Holds byte[] for data, and a String for an error or a timeout, in arrival order; tests read
     * entries by index.
     */
    private final List<Object> received = new ArrayList<Object>();

    private final BoxDrvCallback callback = new BoxDrvCallback() {
        public void onReceive(byte[] data) { received.add(data); }
        public void onError(int errorCode, String errorMessage) { received.add(errorCode + " " + errorMessage); }
        public void onTimeout() { received.add("timeout"); }
    };

    /**
     * Fails after ten seconds through Events.idleUntil, and the message lists what did arrive.
     */
    private void awaitReceived(final int count) {
        Events.idleUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return received.size() >= count;
            }
        }, count + " callbacks, got " + received);
    }

    @Test
    public void hostSendsDataAndGetsTheAnswerOrTheError() {
        Context context = RuntimeEnvironment.getApplication();
        CardReaderStub reader = CardReaderStub.attach();
        CardReaderStub.plug(context, true);
        BBPOSDriver driver = new BBPOSDriver();
        // Before initDriver and register, send returns false.
        assertFalse(driver.send(new byte[] {1}));

        driver.initDriver(context);
        driver.register(callback);
        reader.answer(frame(0x00, 0x05, 1, 2, 3, 0x36, 0));
        assertTrue(driver.checkAndOpenDevice());

        reader.answer(exchange(0x90, 0x00));
        assertTrue(driver.send(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
        awaitReceived(1);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, (byte[]) received.get(0));

        // exchange(0x90, 0x00) is 6 header bytes, 2 data bytes, the check byte at index 8 and the
        // CRC-8 at index 9. Flipping bit 0 of index 8 damages only the check byte.
        byte[] unchecked = exchange(0x90, 0x00);
        unchecked[8] ^= 0x01;
        // Framing the first nine bytes again computes a fresh CRC-8, so the frame itself is intact
        // and only the check byte disagrees with the data.
        reader.answer(frame(unchecked[0], unchecked[1], unchecked[2], unchecked[3], unchecked[4], unchecked[5],
                unchecked[6], unchecked[7], unchecked[8]));
        // send still returns true; the error comes later as callback number two.
        assertTrue(driver.send(new byte[] {0x01}));
        awaitReceived(2);
        assertEquals("1010 Invalid response", received.get(1));

        driver.closeDevice();
        assertFalse(driver.send(new byte[] {0x01}));
    }
}
