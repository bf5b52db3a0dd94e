package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.util.UUID;

/**
 * Listens on an RFCOMM server socket (SPP UUID) for one device connecting to the phone, reports
 * the accepted socket and ends. A failure is reported as (null, false, null) a second later,
 * unless _stop() was called, so that a listen failing at once (Bluetooth off) is not restarted
 * without pause.
 */
public class SppServerThread extends Thread {
    private static final String SERVICE_NAME = "BBPro SPP";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context mContext;
    private final SppServerThreadCallback mCallback;
    private BluetoothServerSocket mServerSocket;
    private volatile boolean isStopped = false;

    public SppServerThread(Context context, SppServerThreadCallback callback) {
        super("SppServerThread");
        mContext = context;
        mCallback = callback;
    }

    @Override
    public void run() {
        BluetoothSocket socket = null;
        try {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            BluetoothServerSocket serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            synchronized (this) {
                mServerSocket = serverSocket;
            }
            if (!isStopped) {
                ZLogger.d("SPP server listening");
                socket = serverSocket.accept();
            }
        } catch (IOException | SecurityException e) {
            ZLogger.w("SPP server: " + e);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        closeServerSocket();

        if (socket != null) {
            ZLogger.d("SPP server accepted " + socket.getRemoteDevice());
            mCallback.onConnectionStateChanged(socket.getRemoteDevice(), true, socket);
        } else if (!isStopped) {
            mCallback.onConnectionStateChanged(null, false, null);
        }
    }

    /**
     * Stops listening; a device accepted before this is still reported.
     */
    public void _stop() {
        isStopped = true;
        closeServerSocket();
        interrupt();
    }

    private synchronized void closeServerSocket() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                ZLogger.w("close server socket: " + e);
            }
            mServerSocket = null;
        }
    }
}
