// Replacement for the SDK's missing core library: ScannerPresenter, BLE scanning.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * Runs a BLE scan in the params' scan mode. Each result goes to
 * {@link ScannerCallback#onNewDevice}; the end of a scan is reported as state 3. The scan runs
 * until stopped.
 */
public class ScannerPresenter {

    /** Scan state reported when a scan ends. */
    private static final int STATE_DISCOVERY_FINISHED = 3;

    private final Context mContext;
    private final ScannerParams mScannerParams;
    private final ScannerCallback mScannerCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private volatile boolean mScanning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            String name = record != null && record.getDeviceName() != null
                    ? record.getDeviceName() : result.getDevice().getName();
            mScannerCallback.onNewDevice(new ExtendedBluetoothDevice(result.getDevice(), name,
                    record != null ? record.getBytes() : null));
        }

        @Override
        public void onScanFailed(int errorCode) {
            ZLogger.w("scan failed: " + errorCode);
            mScanning = false;
            mScannerCallback.onScanStateChanged(STATE_DISCOVERY_FINISHED);
        }
    };

    public ScannerPresenter(Context context, ScannerParams params, ScannerCallback callback) {
        mContext = context.getApplicationContext();
        mScannerParams = params;
        mScannerCallback = callback;
    }

    /**
     * Gets the adapter; call before the other methods.
     */
    public void init() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts (true) or stops (false) the scan. Starting while scanning, or stopping while not,
     * does nothing; stopping reports state 3.
     */
    public void scanDevice(boolean start) {
        if (start) {
            if (mScanning || !isBluetoothEnabled()) {
                return;
            }
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(mScannerParams.getScanMode())
                    .build();
            mScanning = true;
            ZLogger.d("start scan, mode " + mScannerParams.getScanMode());
            mScanner.startScan(null, settings, mScanCallback);
        } else {
            if (!mScanning) {
                return;
            }
            mScanning = false;
            ZLogger.d("stop scan");
            // The scanner refuses calls while Bluetooth is off; the scan is gone then anyway.
            if (isBluetoothEnabled()) {
                mScanner.stopScan(mScanCallback);
            }
            mScannerCallback.onScanStateChanged(STATE_DISCOVERY_FINISHED);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * @return null before {@link #init()} or on a device without Bluetooth
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Stops a running scan.
     */
    public void onDestroy() {
        scanDevice(false);
    }
}
