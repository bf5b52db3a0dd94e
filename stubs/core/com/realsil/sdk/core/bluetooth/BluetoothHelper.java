// Replacement for the SDK's missing core library: BluetoothHelper, static Bluetooth queries.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BluetoothHelper {

    /**
     * Devices connected on the given profile (BluetoothProfile.A2DP is 2), as the profile proxy
     * of {@link BluetoothProfileManager} reports them. Empty, never null.
     */
    public static List<BluetoothDevice> getConnectedBluetoothDevices(int profile) {
        BluetoothProfileManager manager = BluetoothProfileManager.getInstance();
        if (manager == null) {
            return new ArrayList<>();
        }
        return manager.getConnectedDevices(profile);
    }

    /**
     * The adapter's bonded devices; empty when there is no adapter.
     */
    public static List<BluetoothDevice> getBondedBluetoothDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(adapter.getBondedDevices());
    }

    /**
     * Formats an address received least significant byte first as "XX:XX:XX:XX:XX:XX".
     */
    public static String convertMac(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = data.length - 1; i >= 0; i--) {
            sb.append(String.format(Locale.US, "%02X", data[i]));
            if (i > 0) {
                sb.append(':');
            }
        }
        return sb.toString();
    }
}
