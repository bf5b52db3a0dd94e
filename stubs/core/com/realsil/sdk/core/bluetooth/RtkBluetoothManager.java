// Replacement for the SDK's missing core library: RtkBluetoothManager, adapter-state and bond events.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton relaying the adapter-state and bond-state broadcasts to the registered
 * {@link RtkBluetoothManagerCallback}s.
 */
public class RtkBluetoothManager {

    private static volatile RtkBluetoothManager mInstance;

    private final List<RtkBluetoothManagerCallback> mCallbacks = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                for (RtkBluetoothManagerCallback callback : mCallbacks) {
                    callback.onBluetoothStateChaned(device, state);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                for (RtkBluetoothManagerCallback callback : mCallbacks) {
                    callback.onBondStateChanged(device, bondState);
                }
            }
        }
    };

    private RtkBluetoothManager(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    public static void initial(Context context) {
        if (mInstance == null) {
            synchronized (RtkBluetoothManager.class) {
                if (mInstance == null) {
                    mInstance = new RtkBluetoothManager(context);
                }
            }
        }
    }

    /**
     * @return null until {@link #initial(Context)} has run
     */
    public static RtkBluetoothManager getInstance() {
        return mInstance;
    }

    public void addManagerCallback(RtkBluetoothManagerCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeManagerCallback(RtkBluetoothManagerCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Removes the bond of every bonded device, through the hidden BluetoothDevice.removeBond.
     */
    public void unBondAllDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            try {
                boolean removed = (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
                ZLogger.d("removeBond " + device.getAddress() + ": " + removed);
            } catch (Exception e) {
                ZLogger.w("removeBond failed: " + e);
            }
        }
    }
}
