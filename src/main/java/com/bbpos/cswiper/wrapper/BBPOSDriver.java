/*
 * Wraps a card-reader controller behind a box-driver interface. initDriver must store a context
 * before checkAndOpenDevice can build the controller, and send works only after a successful open.
 * The inner ControllerListener reads the outer callback field at each event and turns exchange
 * data, mapped error codes and timeouts into calls on it. The controller and callback fields are
 * the state that the driver methods and the listener share.
 */
package com.bbpos.cswiper.wrapper;

import android.content.Context;

import com.bbpos.cswiper.CSwiperController;
import com.chinaums.umsbox.api.BoxDrvCallback;
import com.chinaums.umsbox.api.BoxDrvInterface;

import java.util.HashMap;

/**
 * Adapts CSwiperController to BoxDrvInterface and forwards received data and errors to the
 * registered callback.
 */
public class BBPOSDriver implements BoxDrvInterface {

    /**
     * Error codes reported to the callback. onError derives them as 1000 minus the controller's
     * code, and onInterrupted and onNoDeviceDetected use them directly.
     */
    public static final int ERROR_AUDIO_INTERRUPTED = 900;
    public static final int ERROR_NO_DEVICE_DETECTED = 1000;
    public static final int ERROR = 1001;
    public static final int ERROR_AUDIO_FAIL_TO_START = 1002;
    public static final int ERROR_INVALID_INPUT_DATA = 1006;
    public static final int ERROR_INVALID_RESPONSE = 1010;

    /**
     * Null while no device is open. send and closeDevice test it before touching the controller.
     */
    private CSwiperController controller = null;
    private CSwiperController.CSwiperStateChangedListener listener = null;
    private Context context;
    /**
     * Only one callback is held; a later register replaces the earlier one.
     */
    private BoxDrvCallback callback;

    /**
     * Only stores the context and does not open or probe the device.
     */
    public void initDriver(Context context) {
        this.context = context;
    }

    public boolean checkAndOpenDevice() {
        // Drops any earlier controller so only one is held. Returns false if initDriver was never
        // given a context.
        closeDevice();
        if (context == null) return false;
        listener = new ControllerListener();
        // The controller is a singleton: createInstance builds it with this listener, and
        // getInstance then fetches it.
        CSwiperController.createInstance(context, listener);
        controller = CSwiperController.getInstance();
        if (controller == null) return false;
        // The controller stays held even when isDeviceHere is false, so send can still reach
        // exchangeData.
        return controller.isDeviceHere();
    }

    /**
     * A repeat call only sets the field to null again, because the null check skips deleteCSwiper.
     */
    public void closeDevice() {
        if (controller != null) {
            controller.deleteCSwiper();
        }
        controller = null;
    }

    public void register(BoxDrvCallback callback) {
        this.callback = callback;
    }

    /**
     * Leaves the device open. Events that arrive afterwards are dropped by the listener's null
     * checks.
     */
    public void unregister() {
        callback = null;
    }

    /**
     * Returns false when no device is open or exchangeData throws either exception. true only
     * means the call returned normally.
     */
    public boolean send(byte[] data) {
        if (controller != null) {
            try {
                controller.exchangeData(data);
                return true;
            } catch (IllegalStateException e) {
                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "BBPOSDriver";
    }

    /**
     * Fixed driver version string, independent of the controller.
     */
    public String version() {
        return "1.0.2";
    }

    /**
     * As an inner class it sees the outer callback at event time, so register and unregister take
     * effect without rebuilding the listener. One object serves both the state and exchange-data
     * interfaces.
     */
    final class ControllerListener implements CSwiperController.CSwiperStateChangedListener,
            CSwiperController.ExchangeDataCallback {

        /**
         * Plug and unplug events are ignored; an open device is only detected through
         * checkAndOpenDevice.
         */
        @Override
        public final void onDevicePlugged() {
        }

        @Override
        public final void onDeviceUnplugged() {
        }

        @Override
        public final void onExchangeDataReceived(byte[] data) {
            // Events are discarded while no callback is registered.
            if (callback != null) {
                callback.onReceive(data);
            }
        }

        @Override
        public final void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                // Map controller error codes onto this driver's codes
                errorCode = 1000 - errorCode;
                // For example, controller code -2 becomes 1002 and 100 becomes 900. Codes below
                // -10 collapse to ERROR (1001). Results with no branch below, such as 1003, are
                // not reported.
                if (errorCode > ERROR_INVALID_RESPONSE) errorCode = ERROR;

                // Codes 900 and 1000 also come from onInterrupted and onNoDeviceDetected, with
                // different message text, so a callback should compare codes, not strings.
                if (errorCode == ERROR_AUDIO_INTERRUPTED) {
                    callback.onError(errorCode, "Audio Interrupted");
                } else if (errorCode == ERROR_NO_DEVICE_DETECTED) {
                    callback.onError(errorCode, "No device detected");
                } else if (errorCode == ERROR) {
                    // These two pass the controller's message through, while the others use fixed
                    // text.
                    callback.onError(errorCode, errorMsg);
                } else if (errorCode == ERROR_AUDIO_FAIL_TO_START) {
                    callback.onError(errorCode, errorMsg);
                } else if (errorCode == ERROR_INVALID_INPUT_DATA) {
                    callback.onError(errorCode, "Invalid input data");
                } else if (errorCode == ERROR_INVALID_RESPONSE) {
                    callback.onError(errorCode, "Invalid response");
                }
            }
        }

        @Override
        public final void onTimeout() {
            if (callback != null) {
                // Passed on with no code, separate from onError.
                callback.onTimeout();
            }
        }

        @Override
        public final void onNoDeviceDetected() {
            if (callback != null) {
                // Shares code 1000 with a mapped controller error, so callers cannot tell the two
                // sources apart by code.
                callback.onError(ERROR_NO_DEVICE_DETECTED, "No device detected!");
            }
        }

        @Override
        public final void onWaitingForDevice() {
        }

        @Override
        public final void onInterrupted() {
            if (callback != null) {
                callback.onError(ERROR_AUDIO_INTERRUPTED, "Interrupted!");
            }
        }

        /**
         * PIN, swipe, decode and KSN events are ignored. Only exchange data, errors and timeouts
         * reach the callback.
         */
        @Override
        public final void onWaitingForPinEntry() {
        }

        @Override
        public final void onEPBDetected() {
        }

        @Override
        public final void onPinEntryDetected(CSwiperController.PINKey pinKey) {
        }

        @Override
        public final void onWaitingForCardSwipe() {
        }

        @Override
        public final void onDecodeError(CSwiperController.DecodeResult decodeError) {
        }

        @Override
        public final void onCardSwipeDetected() {
        }

        @Override
        public final void onDecodeCompleted(HashMap<String, String> decodeData) {
        }

        @Override
        public final void onGetKsnCompleted(String ksn) {
        }
    }
}
