/*
 * Runs an Android service that keeps at most one ApplicationLayer per connect type, lets bound
 * clients drive it through the BumblebeeBind stub, and relays the layer's reports to the
 * IBumblebeeCallback objects those clients register. A connection starts in startConnect, which
 * sets the shared connectState to 256 and builds a layer; the layer callback then moves the state,
 * storing the layer in mApplicationLayerMap at 512 and removing and destroying it at 0. The SPP
 * server thread, whose callback delivers incoming sockets, is started in onCreate, stopped once a
 * connection reaches 512, and started again when the state falls back to 0 unless a reconnect is
 * pending. Command methods only act on types present in the map and return 32 otherwise.
 * connectState, lastConnectState and mDevice are shared by binder threads, the handler thread, the
 * SPP thread and layer callbacks.
 */
package com.realsil.sdk.bbpro;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.realsil.sdk.bbpro.applicationlayer.ApplicationLayer;
import com.realsil.sdk.bbpro.applicationlayer.ApplicationLayerCallback;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.BluetoothProfileManager;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Uses mBinder and mContext without declaring them, so both are inherited from BaseService;
 * onCreate must assign mBinder before any client binds.
 */
public class BumblebeeService extends BaseService {
    private static final boolean D = true;
    public static final String TAG = "BumblebeeService";

    public static final String BUMBLEBEE_SERVICE_NAME = "com.realsil.sdk.bbpro.BumblebeeService";
    /**
     * Used only as the action from which startBindGuardService builds an explicit intent through
     * getExplicitIntent.
     */
    private static final String BUMBLEBEE_GUARD_SERVICE_NAME = "com.realsil.sdk.bbpro.BumblebeeGuardService";

    /**
     * The only message mHandler acts on; any other what value is just logged.
     */
    private static final int MSG_CONNECT_DEVICE = 1;

    /**
     * Broadcast by onDestroy as its last step, after every connection and the SPP server have been
     * shut down.
     */
    public final static String ACTION_KEEP_ALIVE = "com.realsil.sdk.action.KEEP_ALIVE";

    /**
     * Static, so it is shared by every instance and survives a service restart within the same
     * process; configure replaces it and getBeeProParams fills in a default when it is still null.
     */
    private static BeeProParams mBeeProParams;
    /**
     * BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth, which is why
     * autoConnectDevice checks it before use.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Bound to mHandlerThread's looper, so messages run on that thread; onStartCommand falls back
     * to a plain thread when this is null.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    // remote callbacks registered through the binder
    private ArrayList<IBumblebeeCallback> mCallbacks = new ArrayList<>();
    // support multiple connections with different ConnectType
    private HashMap<Integer, ApplicationLayer> mApplicationLayerMap = new HashMap<>();

    /**
     * Replaced by a new thread on every successful startSppServerThread call; stopSppServerThread
     * only reaches the most recent one.
     */
    private SppServerThread sppServerThread = null;
    /**
     * Set when the guard service connection comes up; nothing in this class clears it.
     */
    private IBumblebeeGuardService mGuardService;
    private ServiceConnection guardConnection;
    /**
     * Gate for startSppServerThread: while true, that method does nothing. volatile because it is
     * written and read from the SPP callback, layer callbacks and lifecycle methods on different
     * threads.
     */
    private volatile boolean isStop = false;
    /**
     * Within this class written only through setDevice; it keeps the device chosen by a failed
     * startConnect, and is cleared when a layer reports state 0.
     */
    public BluetoothDevice mDevice;
    /**
     * Values set in this class are 0, 256 (startConnect), 512 (connected, layer stored) and 768
     * (disconnect); any other newState a layer reports is copied in as is.
     */
    private int connectState = 0;
    /**
     * Previous value of connectState, saved just before each change so isConnectionStateChanged
     * and the state log can compare the two.
     */
    private int lastConnectState = 0;
    /**
     * Read only when a layer reports state 0: if true, the service reconnects over BR/EDR instead
     * of restarting the SPP server; it is cleared at 512 and when consumed.
     */
    private boolean isNeedReconnect;

    /**
     * Binder stub handed to clients through mBinder. Methods that take a connect type delegate to
     * the outer service and return 16 (or false, null or 0 for the non-int ones) when getService
     * yields null; the state getters and getRemoteDevice read the outer fields directly.
     */
    private class BumblebeeBind extends IBumblebee.Stub implements IBinder {
        /**
         * This value may be {@code null}.
         */
        private BumblebeeService mService;

        BumblebeeBind(BumblebeeService service) {
            mService = service;
        }

        /**
         * This method may return {@code null}.
         */
        private BumblebeeService getService() {
            if (mService != null) {
                return mService;
            }
            return null;
        }

        @Override
        public void onFinishBind() {
            ZLogger.d("onFinishBind");
        }

        @Override
        public void registerCallback(String packageName, IBumblebeeCallback bumblebeeCallback) {
            if (bumblebeeCallback != null) {
                synchronized (mCallbacks) {
                    if (!mCallbacks.contains(bumblebeeCallback)) {
                        mCallbacks.add(bumblebeeCallback);
                    }

                    ZLogger.v("mCallbacks's size=" + mCallbacks.size());
                }
            }
        }

        @Override
        public void unregisterCallback(String packageName, IBumblebeeCallback bumblebeeCallback) {
            if (bumblebeeCallback != null) {
                synchronized (mCallbacks) {
                    mCallbacks.remove(bumblebeeCallback);
                    ZLogger.w("mCallbacks's size=" + mCallbacks.size());
                }
            }
        }

        @Override
        public boolean isConnected(int connectType) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return false;
            } else {
                return bumblebeeService.isConnected(connectType);
            }
        }

        @Override
        public int startConnect(BluetoothDevice device, int connectType) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.startConnect(device, connectType);
            }
        }

        @Override
        public BluetoothDevice getRemoteDevice() {
            return mDevice;
        }

        @Override
        public DeviceInfo getDeviceInfo(int connectType) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return null;
            } else {
                return bumblebeeService.getDeviceInfo(connectType);
            }
        }

        @Override
        public int getConnectState() {
            return connectState;
        }

        @Override
        public int getLastConnectState() throws RemoteException {
            return lastConnectState;
        }

        @Override
        public boolean isConnectionStateChanged() throws RemoteException {
            return connectState != lastConnectState;
        }

        @Override
        public int disconnect(int connectType) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.disconnect(connectType);
            }
        }

        @Override
        public int getStatus(int connectType, byte statusFlag) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.getStatus(connectType, statusFlag);
            }
        }

        @Override
        public int getName(int connectType, byte type) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.getName(connectType, type);
            }
        }

        @Override
        public int changeDeviceName(int connectType, byte type, String name) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.changeDeviceName(connectType, type, name);
            }
        }

        @Override
        public int setLanguage(int connectType, byte language) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.setLanguage(connectType, language);
            }
        }

        @Override
        public int setEqIndexParameter(int connectType, byte eqIndex, byte[] eqData) throws RemoteException {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.setEqIndexParameter(connectType, eqIndex, eqData);
            }
        }

        @Override
        public int getEqIndexParameter(int connectType, byte eqIndex) throws RemoteException {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.getEqIndexParameter(connectType, eqIndex);
            }
        }

        @Override
        public int setEqIndex(int connectType, byte eqIndex) throws RemoteException {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.setEqIndex(connectType, eqIndex);
            }
        }

        @Override
        public int readReq(int connectType, int op) throws RemoteException {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.readReq(connectType, op);
            }
        }

        @Override
        public int writeCmd(int connectType, int op) throws RemoteException {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.writeCmd(connectType, op);
            }
        }

        @Override
        public int setTtsLanguage(int connectType, byte language) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                ZLogger.v( "setTtsLanguage");
                return bumblebeeService.setTtsLanguage(connectType, language);
            }
        }

        @Override
        public int setDspAudioEQ(int connectType, byte sample_rate, byte[] data) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.setDspAudioEQ(connectType, sample_rate, data);
            }
        }

        @Override
        public int sendATone(int connectType, int keyCode) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.sendATone(connectType, keyCode);
            }
        }

        @Override
        public boolean isEqSettingsEnabled() {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return false;
            } else {
                return bumblebeeService.isEqSettingsEnabled(ConstantParam.TYPE_BR_EDR);
            }
        }

        @Override
        public int setAudioEqSettingIndex(int connectType, int index) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.setAudioEqSettingIndex(connectType, index);
            }
        }

        @Override
        public int getFuncationIndicator(int connectType) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 0x0;
            } else {
                return bumblebeeService.getFuncationIndicator(connectType);
            }
        }

        @Override
        public int setVibratorMode(int connectType, int vibratorMode, int vibratorMoleValue, int isr_type) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.setVibratorMode(connectType, vibratorMode, vibratorMoleValue, isr_type);
            }
        }

        @Override
        public int setMfb(int connectType, byte mfb) {
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.setMfb(connectType, mfb);
            }
        }

        @Override
        public int sendUserCommand(int connectType, byte[] data) {
            // for user control
            BumblebeeService bumblebeeService = getService();
            if (bumblebeeService == null) {
                return 16;
            } else {
                return bumblebeeService.sendCommand(connectType, data);
            }
        }
    }

    /**
     * Static and effective for all later getBeeProParams calls; onCreate reads isServerEnabled and
     * onStartCommand reads the notification and auto-connect settings, so it must be called before
     * the service starts for those to apply.
     */
    public static void configure(BeeProParams params) {
        mBeeProParams = params;
    }

    /**
     * Lazily creates default parameters and stores them in the static field, so later configure
     * calls replace that default.
     */
    public BeeProParams getBeeProParams() {
        if (mBeeProParams == null) {
            mBeeProParams = new BeeProParams();
        }

        return mBeeProParams;
    }

    /**
     * Returns a fresh empty DeviceInfo instead of null when no layer is stored for the type, so
     * callers need no null check.
     */
    public DeviceInfo getDeviceInfo(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.d("isConnected=false, connectType=" + connectType);
            return new DeviceInfo();
        } else {
            return applicationLayer.getDeviceInfo();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZLogger.d(true, "onCreate");
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        initHandlerThread();
        mBinder = new BumblebeeBind(this);
        isStop = false;
        startSppServerThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        ZLogger.d("beeParams:" + getBeeProParams().toString());
        if (getBeeProParams().getNotification() != null) {
            startForeground(getNotificationId(), getBeeProParams().getNotification());
        } else {
            frontService(getBeeProParams().getPendingIntent());
        }
        if (!getBeeProParams().isForegroundEnabled()) {
            ZLogger.d("stopForeground");
            stopForeground(true);
        }
        if (getBeeProParams().isAutoConnectOnStart()) {
            ZLogger.d("AUTO_CONNECT_ON_START");
            // autoConnectDevice is synchronized, so the handler-thread path and the fallback
            // thread cannot run it at the same time.
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECT_DEVICE));
            } else {
                ZLogger.w("mHandler == null");
                new Thread(() -> {
                    autoConnectDevice();
                }).start();
            }
        }
        ZLogger.v("onStartCommand--");
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZLogger.i("BumblebeeServiceonDestroy()");

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
        closeAll();
        stopSppServerThread();

        ZLogger.i(D, "prepare to restart BumblebeeService when killed");

        Intent intent = new Intent(ACTION_KEEP_ALIVE);
        sendBroadcast(intent);
    }

    private void initHandlerThread() {
        // Started before the Handler is built because getLooper needs a running thread.
        mHandlerThread = new HandlerThread("BumbleBeeService-thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_CONNECT_DEVICE: {
                        autoConnectDevice();
                        break;
                    }
                    default: {
                        ZLogger.d(true, "receive message : " + msg.what);
                    }
                    break;
                }
            }
        };
    }

    /**
     * Connects with the first audio device among the profile's connected devices;
     * if there is none, with the first audio device among the connected Bluetooth devices,
     * or reconnects the current device when one is set.
     */
    private synchronized void autoConnectDevice() {
        ZLogger.v(D, "autoConnectDevice++");
        //find a connected audio device firstly
        List<BluetoothDevice> headsetDevices = BluetoothProfileManager.getInstance().getConnectedDevices(BluetoothProfile.HEADSET);
        // Loops until a startConnect returns 0; a return of 1 from a failed connect moves on to
        // the next audio device. startConnect also returns 0 while the state is already 256, which
        // ends the loop without a new attempt.
        if (headsetDevices != null && headsetDevices.size() > 0) {
            for (BluetoothDevice device : headsetDevices) {
                if (BeeProManager.isAudioDevice(device)) {
                    int rsp = startConnect(device, ConstantParam.TYPE_BR_EDR);
                    ZLogger.d("connect rsponseCode= " + rsp);
                    if (rsp == 0) {
                        break;
                    }
                } else {
                    ZLogger.w("is not a audio device: " + device.toString());
                }
            }
        } else {
            // The A2DP path is only taken when the HEADSET list is empty or null; with no adapter
            // or a disabled adapter nothing is attempted.
            if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                if (mDevice == null) {
                    List<BluetoothDevice> a2dpDevices = BluetoothHelper.getConnectedBluetoothDevices(BluetoothProfile.A2DP);
                    if (a2dpDevices == null || a2dpDevices.size() <= 0) {
                        ZLogger.d("no connected device exist.");
                    } else {
                        for (BluetoothDevice device : a2dpDevices) {
                            if (BeeProManager.isAudioDevice(device)) {
                                int rsp = startConnect(device, ConstantParam.TYPE_BR_EDR);
                                ZLogger.d("connect rsponseCode= " + rsp);
                                if (rsp == 0) {
                                    break;
                                }
                            } else {
                                ZLogger.w("is not a audio device: " + device.toString());
                            }
                        }
                    }
                } else {
                    ZLogger.v("curDevice: " + mDevice.toString());
                    // Reconnects only at state 0; at any other value, including 256 during a
                    // pending attempt, it only logs.
                    if (connectState == 0) {
                        int rsp = startConnect(mDevice, ConstantParam.TYPE_BR_EDR);
                        ZLogger.d("connect rsponseCode= " + rsp);
                    } else {
                        ZLogger.v("already connected");
                    }
                }
            } else {
                ZLogger.d(true, "bt not enabled");
            }
        }
    }

    /**
     * Resolves the guard action to an explicit intent and binds with BIND_AUTO_CREATE; when no
     * intent is found, or any exception is raised, the failure is only logged.
     */
    private void startBindGuardService() {
        guardConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IBumblebeeGuardService guardService = IBumblebeeGuardService.Stub.asInterface(service);
                mGuardService = guardService;
                try {
                    // Hands the guard service the same notification id this service uses for
                    // startForeground.
                    guardService.onFinishBind(getNotificationId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            Intent bindIntent = new Intent();
            bindIntent.setAction(BUMBLEBEE_GUARD_SERVICE_NAME);
            Intent guardIntent = getExplicitIntent(getApplicationContext(), bindIntent);
            if (guardIntent != null) {
                bindService(guardIntent, guardConnection, Context.BIND_AUTO_CREATE);
            } else {
                ZLogger.d("not found explicit intent :" + BUMBLEBEE_GUARD_SERVICE_NAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    /**
     * start SPP server thread to transmit data.
     */
    public void startSppServerThread() {
        // Does nothing while isStop is true or when the parameters disable the server; a new
        // SppServerThread is built on each call, and exceptions from creating or starting it are
        // logged, not thrown.
        if (!isStop) {
            if (getBeeProParams().isServerEnabled()) {
                try {
                    sppServerThread = new SppServerThread(mContext, mSppServerThreadCallback);
                    sppServerThread.start();
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }
        }
    }

    public void stopSppServerThread() {
        // isStop is set first so that any callback path calling startSppServerThread afterwards
        // returns early until isStop is cleared again.
        isStop = true;
        if (sppServerThread != null) {
            sppServerThread._stop();
        }
    }

    /**
     * Called by the SPP server thread: a disconnect closes the socket and tries to listen again
     * (subject to isStop), while a connection passes the accepted socket to startConnect as a
     * BR/EDR link.
     */
    private SppServerThreadCallback mSppServerThreadCallback = new SppServerThreadCallback() {
        // receive message from server thread
        @Override
        public void onConnectionStateChanged(BluetoothDevice device, boolean isConnected, BluetoothSocket socket) {
            if (!isConnected) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //close the socket and then wait for connecting again
                startSppServerThread();
            } else {
                if (socket != null && device != null) {
                    // The socket goes through startConnect to ApplicationLayer.connect; if a layer
                    // is already stored for BR/EDR, the socket is not used.
                    startConnect(device, ConstantParam.TYPE_BR_EDR, socket);
                } else {
                    ZLogger.w(D, "something error");
                }
            }
        }
    };


    /**
     * notify the application that the current connection state has been transformed.
     *
     * @param connectType
     */
    private synchronized void notifyConnectionStateChaned(int connectType) {
        // Reports the current mDevice and connectState, not values passed in, so callers must
        // update the state before calling; the 0x%04X format shows 256 as 0x0100 and 512 as
        // 0x0200.
        ZLogger.d(String.format(Locale.US, "connectType=%d, state=0x%04X -> 0x%04X",
                connectType, lastConnectState, connectState));
        // Runs under both the service lock and the mCallbacks lock; a RemoteException from one
        // client is logged and the remaining clients are still notified.
        synchronized (mCallbacks) {
            if (mCallbacks != null && mCallbacks.size() > 0) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onConnectionStateChanged(mDevice, connectType, connectState);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ZLogger.w("no callback registered");
            }
        }
    }

    /**
     * Application layer callback.
     */
    private ApplicationLayerCallback mApplicationLayerCallback = new ApplicationLayerCallback() {
        @Override
        public void onConnectionStateChanged(BluetoothDevice device, ApplicationLayer applicationLayer, boolean isConnected, int newState) {
            super.onConnectionStateChanged(device, applicationLayer, isConnected, newState);
            ZLogger.v(String.format(Locale.US, "status=%b, newState=%d", isConnected, newState));

            // isConnected false overrides newState, so a report of false with newState 512 still
            // becomes state 0 and clears the device.
            if (!isConnected || newState == 0) {
                lastConnectState = connectState;
                connectState = 0;
                setDevice(null);
            } else {
                lastConnectState = connectState;
                connectState = newState;
                setDevice(device);
            }

            // The type comes from the reporting layer, not from the arguments, so the right map
            // entry is updated even when several types are connected.
            int connectType = applicationLayer.getConnectType();
            // A layer enters mApplicationLayerMap only on reaching 512. Before that, isConnected()
            // is false and every command method returns 32 for this type. The SPP server is
            // stopped because a connection now exists, and isStop is cleared again so that a
            // later drop to 0 restarts it.
            if (connectState == 512) {
                stopSppServerThread();
                isStop = false;
                isNeedReconnect = false;
                mApplicationLayerMap.put(connectType, applicationLayer);
                notifyConnectionStateChaned(connectType);
            } else if (connectState == 0) {
                // The entry may already be gone because disconnect removes it before asking the
                // layer to disconnect; the layer is destroyed in either case.
                mApplicationLayerMap.remove(connectType);
                applicationLayer.destroy();
                if (isNeedReconnect) {
                    isNeedReconnect = false;
                    ZLogger.d(String.format(Locale.US, "connectType=%d, state=0x%04X -> 0x%04X",
                            connectType, lastConnectState, connectState));
                    // On this path clients get no notification for the drop to 0; they next hear
                    // of the state when the new attempt reports, and the device used is the one
                    // passed to this callback.
                    startConnect(device, ConstantParam.TYPE_BR_EDR);
                } else {
                    // Subject to isStop, which only onDestroy leaves set, so the server listens
                    // again after a connection ends.
                    startSppServerThread();
                    notifyConnectionStateChaned(connectType);
                }
            } else {
                // Intermediate states such as 768 from disconnect leave the map unchanged and are
                // only reported to clients.
                notifyConnectionStateChaned(connectType);
            }
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo, int infoId) {
            // For infoId 1 the layer's current language is sent back as the TTS language when
            // BeeProManager's parameters enable TTS; that call returns 32 silently if the layer is
            // not yet stored, for example during state 256.
            super.onDeviceInfoChanged(deviceInfo, infoId);
            if (infoId == 1) {
                if (BeeProManager.getBeeProParams().isTtsModuleEnabled()) {
                    setTtsLanguage(ConstantParam.TYPE_BR_EDR, deviceInfo.getAppCurrentLanguage());
                } else {
                    ZLogger.v(D, "not supported TTS module");
                }
            }
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onDeviceInfoChanged(deviceInfo, infoId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
            super.onDspAudioEqReport(eqSampleRate, eqData);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onDspAudioEqReport(eqSampleRate, eqData);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onAckReceived(int connectType, byte cmd) {
            super.onAckReceived(connectType, cmd);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onAckReceived(connectType, cmd);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onEventReported(int type, byte[] value) {
            super.onEventReported(type, value);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onEventReported(type, value);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMotorStatusReport(boolean motorStatus) {
            super.onMotorStatusReport(motorStatus);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onMotorStatusReport(motorStatus);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMotorVibrationStatusReport(boolean motorStatus) {
            super.onMotorVibrationStatusReport(motorStatus);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onMotorVibrationStatusReport(motorStatus);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMotoModeParametersReport(int vibratorMode, int vibratorMoleValue, int isr_type) {
            super.onMotoModeParametersReport(vibratorMode, vibratorMoleValue, isr_type);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onMotoModeParametersReport(vibratorMode, vibratorMoleValue, isr_type);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onToneAndTalkKeyEventReport(int keyEvent) {
            super.onToneAndTalkKeyEventReport(keyEvent);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onToneAndTalkKeyEventReport(keyEvent);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
        }

        @Override
        public void onReportOtaDeviceInfo(byte[] versionData) {
            super.onReportOtaDeviceInfo(versionData);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback mCallback : mCallbacks) {
                    try {
                        mCallback.onReportOtaDeviceInfo(versionData);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Builds the fallback foreground notification from the app name and launcher icon, used by
     * onStartCommand when the parameters carry no notification of their own.
     */
    private void frontService(PendingIntent pendingIntent) {
        showNotification(
                getString(R.string.app_name),
                getString(R.string.app_name) + " is running",
                pendingIntent,
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher
        );
    }

    @Override
    public String getChannelId() {
        return TAG;
    }

    @Override
    public String getChannelName() {
        return TAG;
    }

    @Override
    public int getNotificationId() {
        // Used by startForeground for both notification paths and handed to the guard service in
        // onFinishBind.
        return 0x458;
    }

    /**
     * Map membership is the only test, so this turns true at 512 and false as soon as disconnect
     * removes the entry, before the layer reports state 0.
     */
    public boolean isConnected(int connectType) {
        return mApplicationLayerMap.get(connectType) != null;
    }

    public int startConnect(BluetoothDevice device, int connectType) {
        // Passes a null socket; only the SPP server callback supplies a real one.
        return startConnect(device, connectType, null);
    }

    public int startConnect(BluetoothDevice device, int connectType, BluetoothSocket socket) {
        // 48 for a null device is returned before any state changes.
        if (device == null) {
            ZLogger.w("device is null");
            return 48;
        }

        // A stored layer means the type already reached 512, so the else branch sets 512 again and
        // notifies without opening a new connection.
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.d(true, "address=" + device.getAddress() + ", connectType="
                    + connectType + ", bondState=" + device.getBondState());

            // At 256 a second call starts no new layer and still returns 0, so callers such as
            // autoConnectDevice treat it as accepted.
            if (connectState == 256) {
                ZLogger.d("is already in connecting...");
            } else {
                lastConnectState = connectState;
                connectState = 256;
                ZLogger.d(String.format(Locale.US, "connectState= 0x%04X->0x%04X",
                        lastConnectState, connectState));
                setDevice(device);
                // The new layer is not put into the map here; it is stored only when its callback
                // reports 512, so commands for this type return 32 until then.
                applicationLayer = new ApplicationLayer(this, connectType,
                        mApplicationLayerCallback);
                boolean ret = applicationLayer.connect(device, socket);
                // On failure the new layer is never stored and the state goes back to what it
                // was, so a later attempt can connect. mDevice keeps the new device.
                if (!ret) {
                    ZLogger.w("applicationLayer.connect failed");
                    connectState = lastConnectState;
                    return 1;
                }
            }
        } else {
            ZLogger.d(true, "address=" + device.getAddress() + " already connected");
            lastConnectState = connectState;
            connectState = 512;
            setDevice(device);
            notifyConnectionStateChaned(connectType);
        }
        return 0;
    }

    /**
     * Each disconnect sets the state to 768 and removes one entry; the layers' own callbacks later
     * report 0 and destroy them.
     */
    public void closeAll() {
        if (mApplicationLayerMap != null) {
            // iterate over a copy, disconnect() removes entries from the map
            List<Integer> connectTypes = new ArrayList<>(mApplicationLayerMap.keySet());
            for (int connectType : connectTypes) {
                disconnect(connectType);
            }
        }
    }

    /**
     * Removing the entry before calling the layer makes command methods return 32 at once; when no
     * layer exists the current state is just re-sent to clients, and 0 is returned in both cases.
     */
    public int disconnect(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);

        if (applicationLayer != null) {
            lastConnectState = connectState;
            connectState = 768;
            ZLogger.d(true, "connectType=" + connectType);
            mApplicationLayerMap.remove(connectType);
            applicationLayer.disconnect();
        } else {
            ZLogger.w("connection already disconnected");
            notifyConnectionStateChaned(connectType);
        }
        return 0;
    }

    /**
     * 0 only means the layer was found and the call made; nothing the layer does with the request
     * is reflected in the return value.
     */
    public int getStatus(int connectType, byte statusFlag) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.getStatus(statusFlag);
        }
        return 0;
    }

    /**
     * Same pattern as getStatus: 32 without a stored layer, otherwise the type byte is forwarded
     * and 0 returned.
     */
    public int getName(int connectType, byte type) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.getName(type);
        }
        return 0;
    }

    /**
     * newName is passed through without checks; 32 when no layer is stored for the type.
     */
    public int changeDeviceName(int connectType, byte type, String newName) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.changeDeviceName(type, newName);
        }
        return 0;
    }

    public int readReq(int connectType, int op) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.readReq(op);
        }
        return 0;
    }

    public int writeCmd(int connectType, int op) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.writeCmd(op);
        }
        return 0;
    }

    /**
     * Same lookup and return codes as the other command methods.
     */
    public int setLanguage(int connectType, byte language) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.setLanguage(language);
        }
        return 0;
    }

    /**
     * Also reached from onDeviceInfoChanged for infoId 1, where a 32 result is ignored.
     */
    public int setTtsLanguage(int connectType, byte language) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.setTtsLanguage(language);
        }
        return 0;
    }

    /**
     * The sample rate is logged as two hex digits, for example 0x0a for 10, before the data goes
     * to the layer.
     */
    public int setDspAudioEQ(int connectType, byte sample_rate, byte[] data) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            ZLogger.d(String.format(Locale.US, "eqSampleRate=0x%02x", sample_rate));
            applicationLayer.setDspAudioEQ(sample_rate, data);
        }
        return 0;
    }

    /**
     * eqData is forwarded as is; 32 when no layer is stored for the type.
     */
    public int setEqIndexParameter(int connectType, byte eqIndex, byte[] eqData) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.setEqIndexParameter(eqIndex, eqData);
        }
        return 0;
    }

    public int getEqIndexParameter(int connectType, byte eqIndex) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.getEqIndexParameter(eqIndex);
        }
        return 0;
    }

    public int setEqIndex(int connectType, byte eqIndex) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.setEqIndex(eqIndex);
        }
        return 0;
    }

    /**
     * keyCode is forwarded unchanged after a log line.
     */
    public int sendATone(int connectType, int keyCode) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            ZLogger.d("sendATone");
            applicationLayer.sendATone(keyCode);
        }
        return 0;
    }

    /**
     * Returns false for a type without a stored layer instead of an error code.
     */
    public boolean isEqSettingsEnabled(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return false;
        } else {
            return applicationLayer.isEqSettingsEnabled();
        }
    }

    /**
     * Same lookup and return codes as the other command methods, with a shorter log message.
     */
    public int setAudioEqSettingIndex(int connectType, int index) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("not connect");
            return 32;
        } else {
            applicationLayer.setAudioEqSettingIndex(index);
        }
        return 0;
    }

    /**
     * Returns 0 when no layer is stored, so a connected device reporting 0 looks the same as no
     * connection.
     */
    public int getFuncationIndicator(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 0x0;
        } else {
            return applicationLayer.getFuncationIndicator();
        }
    }

    /**
     * The three vibrator values are forwarded in order; 32 when no layer is stored.
     */
    public int setVibratorMode(int connectType, int vibratorMode, int vibratorMoleValue, int isr_type) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.setVibratorMode(vibratorMode, vibratorMoleValue, isr_type);
        }
        return 0;
    }

    public int setMfb(int connectType, byte mfb) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.setMfb(mfb);
        }
        return 0;
    }

    /**
     * Target of the binder's sendUserCommand; the bytes reach the layer unchanged.
     */
    public int sendCommand(int connectType, byte[] data) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return 32;
        } else {
            applicationLayer.sendCommand(data);

        }
        return 0;
    }

    /**
     * Within this class mDevice is written only here, which keeps every change paired with a log
     * line.
     */
    private void setDevice(BluetoothDevice device) {
        mDevice = device;
        if (device == null) {
            ZLogger.d("clear device info");
        } else {
            ZLogger.d(String.format(Locale.US, "address=%s", mDevice.getAddress()));
        }
    }
}
