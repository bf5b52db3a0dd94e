/*
 * Every method has an empty body, so a subclass overrides only the events it needs;
 * SppTransportLayer and GattTransportLayer call the first three on their callback threads.
 */
package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a transport layer. States: 0 disconnected, 256 connecting, 512 connected.
 */
public class TransportLayerCallback {

    public void onConnectionStateChanged(BluetoothDevice device, boolean isPrimaryLink, int state) {
    }

    public void onAckReceive(AckPacket ackPacket) {
    }

    public void onDataReceive(TransportLayerPacket packet) {
    }

    public void onError(int errorCode) {
    }
}
