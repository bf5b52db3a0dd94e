// Replacement for the SDK's missing core library: RtkBluetoothManagerCallback, adapter and bond events.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the events relayed by {@link RtkBluetoothManager}. Override what is needed.
 */
public class RtkBluetoothManagerCallback {

    /**
     * @param device null: the adapter-state broadcast carries no device
     * @param state  a BluetoothAdapter.STATE_* value
     */
    public void onBluetoothStateChaned(BluetoothDevice device, int state) {
    }

    /**
     * @param bondState a BluetoothDevice.BOND_* value
     */
    public void onBondStateChanged(BluetoothDevice device, int bondState) {
    }
}
