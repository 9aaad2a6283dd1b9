/*
 * Calls the driver plug-in the way its host app does: initDriver with a Context, register a
 * callback, open the device after queuing a device-info answer, then send one command. The reply
 * reaches the callback later, on the main looper. The callback prints it in hex and sets answered,
 * and deliverCallbacksUntil polls that flag.
 */
package com.bbpos.cswiper.examples;

import android.content.Context;

import com.bbpos.cswiper.stub.CardReaderStub;
import com.bbpos.cswiper.wrapper.BBPOSDriver;
import com.chinaums.umsbox.api.BoxDrvCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part for the driver plug-in, under Robolectric (Android's host here) with the
 * card-reader stand-in: mvn -q test -Dtest=HostDriverExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostDriverExample {
    /**
     * Set by whichever of the three callbacks fires first; it is never cleared.
     */
    private boolean answered;

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        CardReaderStub reader = CardReaderStub.attach();
        CardReaderStub.plug(context, true);

        BBPOSDriver driver = new BBPOSDriver();
        driver.initDriver(context);
        driver.register(new BoxDrvCallback() {
            public void onReceive(byte[] data) {
                StringBuilder hex = new StringBuilder();
                for (byte b : data) {
                    // Formatter treats a negative byte as unsigned for %X, so (byte) 0x90 prints
                    // as 90, not as a sign-extended value.
                    hex.append(String.format("%02X", b));
                }
                System.out.println("onReceive: " + hex);
                answered = true;
            }

            public void onError(int errorCode, String errorMessage) {
                System.out.println("onError: " + errorCode + " " + errorMessage);
                answered = true;
            }

            public void onTimeout() {
                System.out.println("onTimeout");
                answered = true;
            }
        });

        // the reader's device info: firmware 1.2.3, format 0x36, product 0
        reader.answer(ReaderFrames.frame(0x00, 0x05, 1, 2, 3, 0x36, 0));
        System.out.println(driver + " " + driver.version() + " checkAndOpenDevice: " + driver.checkAndOpenDevice());

        // Wraps the two data bytes in the exchange-data layout. As BBPOSDriverTest checks,
        // onReceive then gets exactly 0x90 0x00.
        reader.answer(ReaderFrames.dataAnswer(0x90, 0x00));
        // The returned boolean only shows whether send accepted the command; the reader's answer
        // arrives later through the callback.
        System.out.println("send: " + driver.send(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
        ReaderFrames.deliverCallbacksUntil(() -> answered);
        driver.closeDevice();
    }
}
