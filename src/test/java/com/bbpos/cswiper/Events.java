/*
 * A test listener that implements every callback interface. Each callback appends its name and
 * argument through add, so names and values stay parallel. await consumes the recorded callbacks
 * in order: seen counts the entries already taken, so awaiting the same name twice returns its
 * next occurrence. idleUntil pumps the main looper, so posted callbacks run on the test thread
 * while it waits.
 */
package com.bbpos.cswiper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A listener as an app writes one: it records each callback by name, with its argument. */
class Events implements CSwiperController.CSwiperStateChangedListener, CSwiperController.ExchangeApduCallback,
        CSwiperController.ExchangeDataCallback, CSwiperController.EncryptDataCallback,
        CSwiperController.RequestDataCallback, CSwiperController.SetMasterKeyCallback {
    /**
     * Index i in names and in values describes the same callback; tests also read names directly,
     * for example through toString.
     */
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();
    /**
     * The count of entries consumed by await; only await changes it.
     */
    private int seen;

    /**
     * Synchronized on this, the lock await also takes, so await never sees the two lists at
     * different lengths.
     */
    private synchronized void add(String name, Object value) {
        names.add(name);
        values.add(value);
    }

    /**
     * Delivers posted callbacks until the next one named name (after those already awaited)
     * arrives, and returns its argument.
     */
    Object await(final String name) {
        idleUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                synchronized (Events.this) {
                    return names.subList(seen, names.size()).contains(name);
                }
            }
        }, name + " after " + names.subList(0, seen) + " in " + names);
        synchronized (this) {
            // Example: names [A, B, A] with seen at 1. await("A") finds A at index 1 of [B, A],
            // sets seen to 1 + 1 + 1 = 3, and returns values[2].
            seen = names.subList(seen, names.size()).indexOf(name) + seen + 1;
            return values.get(seen - 1);
        }
    }

    /** Idles the main looper until done holds, or fails after ten seconds. */
    static void idleUntil(BooleanSupplier done, String what) {
        // The deadline is checked before each round, so a condition that already holds returns at
        // once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what);
            }
            // Runs the tasks due on the main looper; the sleep lets other threads move on before
            // the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    public void onWaitingForPinEntry() { add("onWaitingForPinEntry", null); }
    public void onEPBDetected() { add("onEPBDetected", null); }
    public void onPinEntryDetected(CSwiperController.PINKey pinKey) { add("onPinEntryDetected", pinKey); }
    public void onWaitingForCardSwipe() { add("onWaitingForCardSwipe", null); }
    public void onDecodeError(CSwiperController.DecodeResult decodeError) { add("onDecodeError", decodeError); }
    public void onCardSwipeDetected() { add("onCardSwipeDetected", null); }
    public void onDecodeCompleted(HashMap<String, String> decodeData) { add("onDecodeCompleted", decodeData); }
    /**
     * Joins the code and message with a space, so an empty message gives text like "-6 ".
     */
    public void onError(int errorState, String errorMessage) { add("onError", errorState + " " + errorMessage); }
    public void onInterrupted() { add("onInterrupted", null); }
    public void onTimeout() { add("onTimeout", null); }
    public void onWaitingForDevice() { add("onWaitingForDevice", null); }
    public void onNoDeviceDetected() { add("onNoDeviceDetected", null); }
    public void onDevicePlugged() { add("onDevicePlugged", null); }
    public void onDeviceUnplugged() { add("onDeviceUnplugged", null); }
    public void onGetKsnCompleted(String ksn) { add("onGetKsnCompleted", ksn); }
    public void onApduResponseReceived(String result) { add("onApduResponseReceived", result); }
    public void onBatchApduResponseReceived(HashMap<Integer, String> result) { add("onBatchApduResponseReceived", result); }
    public void onExchangeDataReceived(byte[] result) { add("onExchangeDataReceived", result); }
    public void onEncryptDataCompleted(HashMap<String, String> result) { add("onEncryptDataCompleted", result); }
    public void onReturnPinPadMappingFromViPOS(String pinpadMapping) { add("onReturnPinPadMappingFromViPOS", pinpadMapping); }
    public void onReturnEPBFromViPOS(String epb) { add("onReturnEPBFromViPOS", epb); }
    public void onSetMasterKeyCompleted(boolean result) { add("onSetMasterKeyCompleted", result); }
}
