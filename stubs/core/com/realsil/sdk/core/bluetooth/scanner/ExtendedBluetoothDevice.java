// Replacement for the SDK's missing core library: ExtendedBluetoothDevice, one scan result.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device with its name and the raw advertising bytes.
 */
public class ExtendedBluetoothDevice {

    private final BluetoothDevice device;
    private final String name;
    private final byte[] scanRecord;

    /**
     * @param name       may be null
     * @param scanRecord the raw advertising bytes (ScanRecord.getBytes()), may be null
     */
    public ExtendedBluetoothDevice(BluetoothDevice device, String name, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
