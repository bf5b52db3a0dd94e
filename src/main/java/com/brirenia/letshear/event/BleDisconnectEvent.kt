package com.brirenia.letshear.event

class BleDisconnectEvent {
    /**
     * 1 when the Bluetooth adapter is missing or off, 2 when it is on.
     */
    var state: Int = 0
}
