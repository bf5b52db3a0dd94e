/*
 * Carries framed packets over one RFCOMM link at a time, shared process-wide through getInstance.
 * connect either opens a socket or adopts one, then onSocketConnected takes its streams and starts
 * a ReadThread. The read thread hands each parsed packet to deliver, which posts ACKs and data
 * packets to every registered callback on the callback thread. sendCmd posts writes to the write
 * thread, and read or write failures come back through onLinkLost. The instance lock guards all
 * link fields and mState, and late events are checked against the current mSocket so they cannot
 * tear down a newer link.
 */
package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Packets over an RFCOMM (SPP) socket. States, ACKs and data packets reach the registered
 * callbacks in order on the "spp-callback" thread, which has a Looper; commands are written in
 * order on the "spp-write" thread, so callers never block on the socket.
 */
public class SppTransportLayer {
    private static final boolean D = true;
    /**
     * The well-known Serial Port Profile UUID, used to find the RFCOMM channel when no socket is
     * handed in.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile SppTransportLayer mInstance;

    /**
     * Copy-on-write, so the callback thread can iterate while register or unregister change the
     * list from other threads.
     */
    private final List<TransportLayerCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mCallbackHandler;
    private final Handler mWriteHandler;

    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private ReadThread mReadThread;
    /**
     * 0 disconnected, 256 connecting, 512 connected; changed only through setState, which also
     * reports each change.
     */
    private int mState = 0;

    /**
     * Both handler threads are started here and never quit, so they live as long as the singleton.
     */
    private SppTransportLayer() {
        HandlerThread callbackThread = new HandlerThread("spp-callback");
        callbackThread.start();
        mCallbackHandler = new Handler(callbackThread.getLooper());
        HandlerThread writeThread = new HandlerThread("spp-write");
        writeThread.start();
        mWriteHandler = new Handler(writeThread.getLooper());
    }

    public static SppTransportLayer getInstance() {
        if (mInstance == null) {
            synchronized (SppTransportLayer.class) {
                if (mInstance == null) {
                    mInstance = new SppTransportLayer();
                }
            }
        }
        return mInstance;
    }

    public void register(TransportLayerCallback callback) {
        // Registering the same callback twice is ignored, so each event reaches it once.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregister(TransportLayerCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Returns at once; the result comes as state 512, or 0 if the link could not be opened.
     *
     * @param socket an already connected socket (accepted by the SPP server), or null to open one
     * @return false if a link is already connecting or connected
     */
    public synchronized boolean connect(final BluetoothDevice device, BluetoothSocket socket) {
        if (mState != 0) {
            ZLogger.w(String.format("connect ignored, state=0x%04X", mState));
            return false;
        }
        // Set before setState(256) so the posted state event names this device.
        mDevice = device;
        setState(256);
        if (socket != null) {
            mSocket = socket;
            // A socket from the caller is already connected, so stream setup runs at once on the
            // calling thread while the lock is held.
            onSocketConnected(socket);
        } else {
            // Creating and connecting a socket blocks, so it runs on its own thread and connect
            // can return at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    openSocket(device);
                }
            }, "spp-connect").start();
        }
        return true;
    }

    private void openSocket(BluetoothDevice device) {
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | SecurityException e) {
            ZLogger.w("create socket failed: " + e);
            onConnectFailed(null);
            return;
        }
        synchronized (this) {
            // If disconnect ran, or another connect began, while the socket was being created,
            // this attempt is abandoned.
            if (mState != 256 || mDevice != device) {
                return;
            }
            mSocket = socket;
        }
        try {
            // Runs outside the lock so disconnect can close mSocket meanwhile; connect then
            // throws, and onConnectFailed finds the state changed and does nothing.
            socket.connect();
        } catch (IOException | SecurityException e) {
            ZLogger.w("connect failed: " + e);
            onConnectFailed(socket);
            return;
        }
        onSocketConnected(socket);
    }

    private synchronized void onConnectFailed(BluetoothSocket socket) {
        // Only the attempt that still owns the link may close it; a null socket matches when
        // creation failed before mSocket was set.
        if (mState == 256 && mSocket == socket) {
            closeLink();
        }
    }

    private synchronized void onSocketConnected(BluetoothSocket socket) {
        // The socket no longer belongs to the current attempt, because disconnect ran or a new
        // connect began.
        if (mState != 256 || mSocket != socket) {
            // disconnected meanwhile
            closeQuietly(socket);
            return;
        }
        try {
            InputStream in = socket.getInputStream();
            mOutputStream = socket.getOutputStream();
            mReadThread = new ReadThread(socket, in);
        } catch (IOException e) {
            ZLogger.w("get streams failed: " + e);
            closeLink();
            return;
        }
        // State 512 is posted before the read thread starts, so callbacks see "connected" before
        // any packet from this link.
        setState(512);
        mReadThread.start();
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

    private void closeLink() {
        // Interrupting alone does not unblock a pending read; closing the socket below makes the
        // read throw, and the thread's own onLinkLost call then finds mSocket changed and does
        // nothing.
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        closeQuietly(mSocket);
        mSocket = null;
        mOutputStream = null;
        setState(0);
    }

    private synchronized void onLinkLost(BluetoothSocket socket) {
        // A read or write failure from an older socket is ignored so it cannot close the current
        // link.
        if (mState != 0 && mSocket == socket) {
            ZLogger.w("connection lost");
            closeLink();
        }
    }

    /**
     * Queues a complete packet for writing.
     *
     * @return false if not connected
     */
    public synchronized boolean sendCmd(final byte[] packet) {
        if (mState != 512 || mOutputStream == null) {
            ZLogger.w("sendCmd: not connected");
            return false;
        }
        // Stream and socket are captured now, so a failed write reports the link it was queued on;
        // if that link was since replaced, onLinkLost ignores it.
        final OutputStream out = mOutputStream;
        final BluetoothSocket socket = mSocket;
        // Posts run one at a time on the write thread, so packets go out whole and in the order
        // sendCmd was called.
        mWriteHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    out.write(packet);
                    out.flush();
                } catch (IOException e) {
                    ZLogger.w("write failed: " + e);
                    onLinkLost(socket);
                }
            }
        });
        return true;
    }

    private void setState(final int state) {
        mState = state;
        // Captured under the lock, so the event names the device of this transition even if
        // mDevice changes before it runs; isPrimaryLink is passed as true.
        final BluetoothDevice device = mDevice;
        ZLogger.d(D, String.format("state=0x%04X", state));
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TransportLayerCallback callback : mCallbacks) {
                    callback.onConnectionStateChanged(device, true, state);
                }
            }
        });
    }

    private void deliver(final TransportLayerPacket packet) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // ACK parameters shorter than 3 bytes make AckPacket.builder return null, and such
                // a packet reaches no callback.
                if (packet.getOpcode() == TransportLayerPacket.OPCODE_ACK) {
                    AckPacket ackPacket = AckPacket.builder(packet.getParameters());
                    if (ackPacket == null) {
                        return;
                    }
                    for (TransportLayerCallback callback : mCallbacks) {
                        callback.onAckReceive(ackPacket);
                    }
                } else {
                    for (TransportLayerCallback callback : mCallbacks) {
                        callback.onDataReceive(packet);
                    }
                }
            }
        });
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                ZLogger.w("close failed: " + e);
            }
        }
    }

    /**
     * One per link: blocks on TransportLayerPacket.read, which skips to the next sync byte and
     * drops packets whose check fails.
     */
    private class ReadThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;

        ReadThread(BluetoothSocket socket, InputStream in) {
            super("spp-read");
            this.socket = socket;
            this.in = in;
        }

        @Override
        public void run() {
            try {
                // The interrupt flag is checked only between packets, not during a blocked read.
                while (!isInterrupted()) {
                    TransportLayerPacket packet = TransportLayerPacket.read(in);
                    if (packet == null) {
                        break;
                    }
                    deliver(packet);
                }
            } catch (IOException e) {
                ZLogger.d(D, "read stopped: " + e);
            }
            // Reached on end of stream, read error or interrupt alike; onLinkLost closes the link
            // only if this thread's socket is still current.
            onLinkLost(socket);
        }
    }
}
