// Replacement for the SDK's missing core library: ScannerParams, scan settings.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Settings for a {@link ScannerPresenter}.
 */
public class ScannerParams {

    private boolean autoDiscovery;
    private int scanMode = ScanSettings.SCAN_MODE_LOW_POWER;

    public boolean isAutoDiscovery() {
        return autoDiscovery;
    }

    public void setAutoDiscovery(boolean autoDiscovery) {
        this.autoDiscovery = autoDiscovery;
    }

    /**
     * @return a ScanSettings.SCAN_MODE_* value
     */
    public int getScanMode() {
        return scanMode;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }
}
