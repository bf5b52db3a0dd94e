/*
 * Event carrying one optional Bluetooth device, null until a sender assigns it.
 */
package com.brirenia.letshear.event

import android.bluetooth.BluetoothDevice

class ToReConnectEvent {
    var mDevice: BluetoothDevice? = null
}
