// Replacement for the SDK's missing core library: BluetoothProfileManager, A2DP and headset proxies.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton holding the A2DP and HEADSET profile proxies. It relays their connection-state
 * broadcasts to the registered {@link BluetoothProfileCallback}s.
 */
public class BluetoothProfileManager {

    private static volatile BluetoothProfileManager mInstance;

    private final BluetoothAdapter mBluetoothAdapter;
    private final SparseArray<BluetoothProfile> mProxies = new SparseArray<>();
    private final List<BluetoothProfileCallback> mCallbacks = new CopyOnWriteArrayList<>();

    private final BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            ZLogger.d("profile proxy connected: " + profile);
            synchronized (mProxies) {
                mProxies.put(profile, proxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            ZLogger.d("profile proxy disconnected: " + profile);
            synchronized (mProxies) {
                mProxies.remove(profile);
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                for (BluetoothProfileCallback callback : mCallbacks) {
                    callback.onA2dpStateChanged(device, state);
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                for (BluetoothProfileCallback callback : mCallbacks) {
                    callback.onHfpConnectionStateChanged(device, state);
                }
            }
        }
    };

    private BluetoothProfileManager(Context context) {
        Context appContext = context.getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(appContext, mServiceListener, BluetoothProfile.A2DP);
            mBluetoothAdapter.getProfileProxy(appContext, mServiceListener, BluetoothProfile.HEADSET);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        appContext.registerReceiver(mReceiver, filter);
    }

    public static void initial(Context context) {
        if (mInstance == null) {
            synchronized (BluetoothProfileManager.class) {
                if (mInstance == null) {
                    mInstance = new BluetoothProfileManager(context);
                }
            }
        }
    }

    /**
     * @return null until {@link #initial(Context)} has run
     */
    public static BluetoothProfileManager getInstance() {
        return mInstance;
    }

    public void addManagerCallback(BluetoothProfileCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeManagerCallback(BluetoothProfileCallback callback) {
        mCallbacks.remove(callback);
    }

    private BluetoothProfile getProxy(int profile) {
        synchronized (mProxies) {
            return mProxies.get(profile);
        }
    }

    /**
     * @return a BluetoothProfile.STATE_* value; disconnected while the profile has no proxy
     */
    public int getConnectionState(int profile, BluetoothDevice device) {
        BluetoothProfile proxy = getProxy(profile);
        if (proxy == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return proxy.getConnectionState(device);
    }

    /**
     * @return the profile's connected devices; empty while the profile has no proxy
     */
    public List<BluetoothDevice> getConnectedDevices(int profile) {
        BluetoothProfile proxy = getProxy(profile);
        if (proxy == null) {
            return new ArrayList<>();
        }
        return proxy.getConnectedDevices();
    }

    /**
     * Asks the A2DP proxy to connect the device, through the hidden BluetoothA2dp.connect.
     *
     * @return false when there is no A2DP proxy or the request was not accepted
     */
    public boolean connectA2dpSource(String address) {
        BluetoothProfile proxy = getProxy(BluetoothProfile.A2DP);
        if (proxy == null) {
            ZLogger.w("no A2DP proxy");
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        try {
            return (Boolean) BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class)
                    .invoke(proxy, device);
        } catch (Exception e) {
            ZLogger.w("connect A2DP failed: " + e);
            return false;
        }
    }
}
