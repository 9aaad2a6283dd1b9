/*
 * Stand-in for the host payment app's driver API (not served by any registry): only the members
 * that BBPOSDriver implements. The library compiles against it; it is left out of the jar, where
 * the host app supplies the real interface.
 */
package com.chinaums.umsbox.api;

import android.content.Context;

public interface BoxDrvInterface {
    void initDriver(Context context);

    boolean checkAndOpenDevice();

    void closeDevice();

    void register(BoxDrvCallback callback);

    void unregister();

    boolean send(byte[] data);

    String version();
}
