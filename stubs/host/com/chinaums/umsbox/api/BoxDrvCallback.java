/*
 * Stand-in for the host payment app's driver callback (not served by any registry): only the
 * members that BBPOSDriver calls. The library compiles against it; it is left out of the jar.
 */
package com.chinaums.umsbox.api;

public interface BoxDrvCallback {
    void onReceive(byte[] data);

    void onError(int errorCode, String errorMessage);

    void onTimeout();
}
