/*
 * Runs one card swipe from start to end. It attaches and plugs the stub reader, creates the
 * controller with a listener, reads the firmware version, starts a swipe, then pumps the main
 * looper until the listener reports an end. The listener and run share the done flag. Every
 * callback that ends a swipe sets it, and deliverCallbacksUntil polls it. Each reader answer is
 * queued before the controller call that reads it.
 */
package com.bbpos.cswiper.examples;

import android.content.Context;

import com.bbpos.cswiper.CSwiperController;
import com.bbpos.cswiper.stub.CardReaderStub;

import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part for the library, under Robolectric (Android's host here) with the card-reader
 * stand-in: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Written by listener callbacks that run on the main looper and read by the polling loop in
     * run. Nothing ever resets it, so one run waits for one swipe only.
     */
    private boolean done;

    /**
     * Callbacks that finish a swipe set done: decode completed or failed, error, timeout, no
     * device and interrupted. Progress callbacks only print, and the plug, KSN and PIN callbacks
     * do nothing.
     */
    private final CSwiperController.CSwiperStateChangedListener listener = new CSwiperController.CSwiperStateChangedListener() {
        public void onWaitingForDevice() { System.out.println("onWaitingForDevice"); }
        public void onWaitingForCardSwipe() { System.out.println("onWaitingForCardSwipe"); }
        public void onCardSwipeDetected() { System.out.println("onCardSwipeDetected"); }
        public void onDecodeCompleted(HashMap<String, String> decodeData) {
            System.out.println("onDecodeCompleted:");
            // Copying into a TreeMap prints the decoded fields sorted by key, so the output order
            // does not depend on the HashMap's order.
            for (java.util.Map.Entry<String, String> field : new TreeMap<String, String>(decodeData).entrySet()) {
                System.out.println("  " + field.getKey() + " = " + field.getValue());
            }
            done = true;
        }
        public void onDecodeError(CSwiperController.DecodeResult decodeError) { System.out.println("onDecodeError: " + decodeError); done = true; }
        public void onError(int errorState, String errorMessage) { System.out.println("onError: " + errorState); done = true; }
        public void onTimeout() { System.out.println("onTimeout"); done = true; }
        public void onNoDeviceDetected() { System.out.println("onNoDeviceDetected"); done = true; }
        public void onInterrupted() { done = true; }
        public void onDevicePlugged() { }
        public void onDeviceUnplugged() { }
        public void onGetKsnCompleted(String ksn) { }
        public void onWaitingForPinEntry() { }
        public void onEPBDetected() { }
        public void onPinEntryDetected(CSwiperController.PINKey pinKey) { }
    };

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        CardReaderStub reader = CardReaderStub.attach();
        CardReaderStub.plug(context, true);
        CSwiperController controller = CSwiperController.createInstance(context, listener);

        // the reader's device info: firmware 1.2.3, format 0x36, product 0
        reader.answer(ReaderFrames.frame(0x00, 0x05, 1, 2, 3, 0x36, 0));
        // getFirmwareVersion hands back its result directly instead of through the listener, using
        // the device-info answer queued just above.
        System.out.println("getFirmwareVersion: " + controller.getFirmwareVersion());

        // the reader acknowledges the swipe command, then a card is swiped (format 0x36)
        int[] card = new int[167];
        // The 167-entry card frame is filled as follows: head at indexes 0–8, the 26 name
        // characters at 9–34, the 10 ksn bytes at 35–44, index 45 left at 0, 0x25 at 46, and 0x5a
        // from 47 to 166.
        int[] head = {0x36, 16, 0x41, 0x23, 0x45, 0x67, 0x89, 0x12, 0x25};
        System.arraycopy(head, 0, card, 0, head.length);
        // The string is exactly 26 characters, padded with spaces, to match the loop bound below;
        // a shorter one would make charAt throw.
        String name = "SMITH/JOHN^               ";
        for (int i = 0; i < 26; i++) {
            card[9 + i] = name.charAt(i);
        }
        int[] ksn = {0xff, 0xff, 0x98, 0x76, 0x54, 0x32, 0x10, 0xe0, 0x00, 0x01};
        System.arraycopy(ksn, 0, card, 35, ksn.length);
        card[46] = 0x25;
        for (int i = 47; i < 167; i++) {
            card[i] = 0x5a;
        }
        // Two answers are queued in order, one per reader read. frame appends a CRC-8 to each, so
        // the 167-entry card becomes 168 bytes.
        reader.answer(ReaderFrames.frame(0xf1, 0x02, 0x01, 0x00), ReaderFrames.frame(card));
        controller.startCSwiper();
        // Lets posted listener callbacks run. After about 2000 rounds it gives up quietly instead
        // of failing, so deleteCSwiper below runs either way.
        ReaderFrames.deliverCallbacksUntil(() -> done);
        controller.deleteCSwiper();
    }
}
