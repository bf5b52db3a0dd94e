package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Result of an SPP server thread: an accepted device and its socket, or a failure.
 */
public abstract class SppServerThreadCallback {

    /**
     * @param device      the device that connected, null on failure
     * @param isConnected true when a device was accepted
     * @param socket      the accepted socket, null on failure
     */
    public abstract void onConnectionStateChanged(BluetoothDevice device, boolean isConnected,
                                                  BluetoothSocket socket);
}
