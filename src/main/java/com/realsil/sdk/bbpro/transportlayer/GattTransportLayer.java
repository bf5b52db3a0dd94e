/*
 * Runs one BLE link per instance and carries TransportLayerPacket frames over it. connect starts
 * connectGatt, and the GATT callbacks then request a larger MTU, discover services and enable
 * notifications before reporting state 512. sendCmd splits each packet into chunks that writeNext
 * sends one at a time, with each completion in onCharacteristicWrite starting the next.
 * onNotification joins notification bytes and parses whole packets. Public calls and GATT
 * callbacks share the instance lock, and callbacks whose gatt is not the current mGatt are
 * ignored.
 */
package com.realsil.sdk.bbpro.transportlayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Packets over BLE GATT, in the same format as over SPP: commands are written to the write
 * characteristic (in chunks of MTU - 3 bytes, one write at a time), packets arrive as
 * notifications of the notify characteristic and may span several notifications.
 * States and packets reach the callback in order on the "gatt-callback" thread.
 */
public class GattTransportLayer {
    private static final boolean D = true;
    public static final UUID SERVICE_UUID = UUID.fromString("0000FFD0-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000FFD1-0000-1000-8000-00805F9B34FB");
    /**
     * Only notifications from this characteristic are parsed; onCharacteristicChanged ignores the
     * rest.
     */
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000FFD2-0000-1000-8000-00805F9B34FB");
    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * tells the device to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Requested after connecting; if granted, chunks grow from 20 to 247 - 3 = 244 bytes.
     */
    private static final int MTU = 247;

    private final TransportLayerCallback mCallback;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private int mState = 0;
    /**
     * 20 fits the default ATT MTU of 23 minus the 3-byte write header; reset at each connect
     * because the MTU belongs to one connection.
     */
    private int mChunkSize = 20;
    /**
     * Chunks waiting to be written; together with mWriting they keep at most one
     * writeCharacteristic outstanding.
     */
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    private boolean mWriting;
    /**
     * Notification bytes that do not yet form a whole packet; reset at connect so leftover bytes
     * from an old link are not joined to a new one.
     */
    private byte[] mReceived = new byte[0];

    public GattTransportLayer(TransportLayerCallback callback) {
        mCallback = callback;
        mHandlerThread = new HandlerThread("gatt-callback");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Returns at once; the result comes as state 512, or 0 if the link could not be opened.
     *
     * @param socket not used
     * @return false if a link is already connecting or connected
     */
    public synchronized boolean connect(BluetoothDevice device, BluetoothSocket socket) {
        if (mState != 0) {
            ZLogger.w(String.format("connect ignored, state=0x%04X", mState));
            return false;
        }
        mDevice = device;
        mChunkSize = 20;
        mReceived = new byte[0];
        setState(256);
        try {
            // autoConnect false makes one direct attempt, and TRANSPORT_LE selects LE on dual-mode
            // devices.
            mGatt = device.connectGatt(RtkCore.getContext(), false, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            ZLogger.w("connectGatt failed: " + e);
            mGatt = null;
        }
        // When connectGatt throws or returns null, state 0 follows 256 at once, and true is still
        // returned.
        if (mGatt == null) {
            setState(0);
        }
        return true;
    }

    /**
     * Closes the link and reports state 0; does nothing when already disconnected.
     */
    public synchronized void disconnect() {
        if (mState == 0) {
            return;
        }
        ZLogger.d(D, "disconnect");
        closeLink();
    }

    /**
     * Disconnects first so the state-0 event is posted before the thread quits; quitSafely still
     * runs messages already due, and after it this instance reports no events.
     */
    public void destory() {
        disconnect();
        mHandlerThread.quitSafely();
    }

    private void closeLink() {
        if (mGatt != null) {
            try {
                mGatt.disconnect();
                // Callbacks for this gatt that are already on their way fail the gatt == mGatt
                // check once mGatt is cleared below.
                mGatt.close();
            } catch (SecurityException e) {
                ZLogger.w("close failed: " + e);
            }
            mGatt = null;
        }
        mWriteCharacteristic = null;
        // Pending chunks belong to the closed link and are dropped.
        mWriteQueue.clear();
        mWriting = false;
        setState(0);
    }

    /**
     * Queues a complete packet for writing.
     *
     * @return false if not connected
     */
    public synchronized boolean sendCmd(byte[] packet) {
        if (mState != 512 || mWriteCharacteristic == null) {
            ZLogger.w("sendCmd: not connected");
            return false;
        }
        // For example, a 50-byte packet with chunk size 20 queues 20, 20 and 10 bytes; with chunk
        // size 244 it goes as one write.
        for (int offset = 0; offset < packet.length; offset += mChunkSize) {
            int length = Math.min(mChunkSize, packet.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(packet, offset, chunk, 0, length);
            mWriteQueue.add(chunk);
        }
        // Starts a write only if none is in flight; otherwise onCharacteristicWrite continues the
        // queue.
        writeNext();
        return true;
    }

    @SuppressWarnings("deprecation")
    private void writeNext() {
        if (mWriting || mWriteQueue.isEmpty() || mGatt == null) {
            return;
        }
        byte[] chunk = mWriteQueue.poll();
        // The chunk goes into the characteristic's value, which writeCharacteristic then sends.
        mWriteCharacteristic.setValue(chunk);
        // set first: onCharacteristicWrite may come before writeCharacteristic returns
        mWriting = true;
        boolean started;
        try {
            started = mGatt.writeCharacteristic(mWriteCharacteristic);
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            ZLogger.w("write failed");
            // A write that cannot start closes the link, which also drops the rest of the queue.
            closeLink();
        }
    }

    private void setState(final int state) {
        mState = state;
        final BluetoothDevice device = mDevice;
        ZLogger.d(D, String.format("state=0x%04X", state));
        // Posted so the callback runs on the gatt-callback thread, in the order the state changes
        // happened.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onConnectionStateChanged(device, true, state);
            }
        });
    }

    private synchronized void onNotification(byte[] value) {
        // Appends the new notification to the held bytes; for example, 10 held bytes plus 20 new
        // ones gives 30 bytes to parse.
        byte[] received = new byte[mReceived.length + value.length];
        System.arraycopy(mReceived, 0, received, 0, mReceived.length);
        System.arraycopy(value, 0, received, mReceived.length, value.length);
        mReceived = received;
        while (true) {
            ByteArrayInputStream in = new ByteArrayInputStream(mReceived);
            final TransportLayerPacket packet;
            try {
                // read skips bytes before a sync byte and drops frames whose check fails, then
                // returns the first good packet, or null when the bytes run out.
                packet = TransportLayerPacket.read(in);
            } catch (IOException e) {
                return;
            }
            if (packet == null) {
                // incomplete: keep the bytes for the next notification
                return;
            }
            // Bytes after the parsed packet become the new buffer, and the loop looks for another
            // packet, so one notification can yield several.
            mReceived = new byte[in.available()];
            in.read(mReceived, 0, mReceived.length);
            // Packets are posted in parse order; an ACK with fewer than 3 parameter bytes is
            // dropped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (packet.getOpcode() == TransportLayerPacket.OPCODE_ACK) {
                        AckPacket ackPacket = AckPacket.builder(packet.getParameters());
                        if (ackPacket != null) {
                            mCallback.onAckReceive(ackPacket);
                        }
                    } else {
                        mCallback.onDataReceive(packet);
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private synchronized void onServicesReady(BluetoothGatt gatt) {
        if (gatt != mGatt) {
            return;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null
                : service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
        mWriteCharacteristic = service == null ? null
                : service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        // Without both characteristics no command can go out and no packet can come in, so the
        // link is closed.
        if (notify == null || mWriteCharacteristic == null) {
            ZLogger.w("service not found: " + SERVICE_UUID);
            closeLink();
            return;
        }
        try {
            // Enables local delivery of notifications; the device also needs the descriptor write
            // below.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // If the descriptor write starts, state 512 waits for onDescriptorWrite; if it
                // fails to start or the descriptor is missing, 512 is reported at once.
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }
        } catch (SecurityException e) {
            ZLogger.w("enable notification failed: " + e);
            closeLink();
            return;
        }
        setState(512);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (GattTransportLayer.this) {
                if (gatt != mGatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS
                        && newState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        // When requestMtu returns true, onMtuChanged follows and starts discovery;
                        // when it returns false, discovery starts now with the default chunk size.
                        if (!gatt.requestMtu(MTU)) {
                            gatt.discoverServices();
                        }
                    } catch (SecurityException e) {
                        closeLink();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ZLogger.w("connection lost, status=" + status);
                    closeLink();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            synchronized (GattTransportLayer.this) {
                if (gatt != mGatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // On failure the chunk size stays 20; discovery goes ahead either way.
                    mChunkSize = mtu - 3;
                }
                try {
                    gatt.discoverServices();
                } catch (SecurityException e) {
                    closeLink();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onServicesReady(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (GattTransportLayer.this) {
                // Moves to 512 whatever the write status, and only from 256, so a later descriptor
                // write does not report again.
                if (gatt == mGatt && mState == 256) {
                    setState(512);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (GattTransportLayer.this) {
                if (gatt != mGatt) {
                    return;
                }
                // Cleared whatever the status, so a failed chunk is not retried and the next chunk
                // goes out.
                mWriting = false;
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // On API 33 and later the value arrives as an argument instead of being read from the
            // characteristic object.
            if (NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                onNotification(value);
            }
        }

        /**
         * Before API 33 notifications arrive here only.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                onNotification(characteristic.getValue());
            }
        }
    };
}
