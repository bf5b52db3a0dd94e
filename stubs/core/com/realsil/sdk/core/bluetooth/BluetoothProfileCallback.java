// Replacement for the SDK's missing core library: BluetoothProfileCallback, profile connection events.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the connection-state changes relayed by {@link BluetoothProfileManager}. States are
 * the BluetoothProfile.STATE_* values. Override what is needed.
 */
public class BluetoothProfileCallback {

    public void onA2dpStateChanged(BluetoothDevice device, int newState) {
    }

    public void onHfpConnectionStateChanged(BluetoothDevice device, int newState) {
    }
}
