package com.bbpos.cswiper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A listener as an app writes one: it records each callback by name, with its argument. */
class Events implements CSwiperController.CSwiperStateChangedListener, CSwiperController.ExchangeApduCallback,
        CSwiperController.ExchangeDataCallback, CSwiperController.EncryptDataCallback,
        CSwiperController.RequestDataCallback, CSwiperController.SetMasterKeyCallback {
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    private synchronized void add(String name, Object value) {
        names.add(name);
        values.add(value);
    }

    /** Delivers posted callbacks until one named name arrives, or fails after ten seconds. */
    Object await(String name) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (this) {
                int i = names.indexOf(name);
                if (i >= 0) {
                    return values.get(i);
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + name + " in " + names);
    }

    public void onWaitingForPinEntry() { add("onWaitingForPinEntry", null); }
    public void onEPBDetected() { add("onEPBDetected", null); }
    public void onPinEntryDetected(CSwiperController.PINKey pinKey) { add("onPinEntryDetected", pinKey); }
    public void onWaitingForCardSwipe() { add("onWaitingForCardSwipe", null); }
    public void onDecodeError(CSwiperController.DecodeResult decodeError) { add("onDecodeError", decodeError); }
    public void onCardSwipeDetected() { add("onCardSwipeDetected", null); }
    public void onDecodeCompleted(HashMap<String, String> decodeData) { add("onDecodeCompleted", decodeData); }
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
