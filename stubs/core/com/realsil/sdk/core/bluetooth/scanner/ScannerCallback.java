// Replacement for the SDK's missing core library: ScannerCallback, scan events.
package com.realsil.sdk.core.bluetooth.scanner;

/**
 * Receives the events of a {@link ScannerPresenter}.
 */
public interface ScannerCallback {

    /**
     * Called for every scan result, on the thread that delivers it.
     */
    void onNewDevice(ExtendedBluetoothDevice device);

    /**
     * @param state 3 when a scan has ended
     */
    void onScanStateChanged(int state);
}
