/*
 * Binds to BumblebeeService and wraps the IBumblebee interface it returns, so the caller gets
 * service events through its own BumblebeeCallback. The constructor starts the bind.
 * onServiceConnected stores the interface, registers mCallback with the service and reports the
 * connection as up. onServiceDisconnected clears the interface, reports it as down, starts the
 * service in the foreground and binds again. onDestroy drops the caller's callback and unbinds.
 * While mService is null, request methods return a BeeError with code 16, or false, 0 or null,
 * instead of calling the service.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.core.logger.ZLogger;

public class BumblebeeTool {

    private static final String TAG = "BumblebeeTool";
    private static final boolean D = true;

    /**
     * Static, so one value is shared by every instance; it is written by connection-state events
     * and by getRemoteDevice.
     */
    public static BluetoothDevice mDevice;

    /**
     * Each instance holds its own binding, so one instance's unbind leaves the others bound.
     */
    private IBumblebee mService;
    /**
     * Set from bindService's return value; doUnbind clears it before unbindService, so a later
     * doUnbind does not unbind the same request a second time.
     */
    private boolean mBound;
    private Context mContext;
    /**
     * Target for every forwarded event; once onDestroy sets it to null, events arriving afterwards
     * are dropped by the null checks in mCallback and mConnection.
     */
    private BumblebeeCallback mBumblebeeCallback;

    /**
     * Package-private; callers go through getBumblebeeProxy. Binding starts at once but finishes
     * asynchronously, so until onServiceConnected runs, every request method takes its
     * mService-is-null path.
     */
    BumblebeeTool(Context context, BumblebeeCallback callback) {
        ZLogger.d(D, "init BumblebeeTool");
        mContext = context;
        mBumblebeeCallback = callback;
        doBind();
    }

    private void doBind() {
        ZLogger.v(D, "doBind");
        // Runs before every bind, including the rebind that onServiceDisconnected triggers.
        BumblebeeService.configure(null);
        Intent intent = new Intent(mContext, BumblebeeService.class);
        // The intent names the service class explicitly; the action is set to IBumblebee's class
        // name.
        intent.setAction(IBumblebee.class.getName());
        // True only means the bind request was accepted; the binder itself arrives later in
        // onServiceConnected.
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbind() {
        ZLogger.d(D, "doUnbind");

        // Teardown runs while holding the lock on the mConnection object.
        synchronized (mConnection) {
            if (mService != null) {
                // Unregistering happens while the binder is still held. If it throws, the
                // connection is still unbound below.
                try {
                    mService.unregisterCallback(BumblebeeTool.class.getName(), mCallback);
                } catch (Exception e) {
                    ZLogger.e(D, "Unable to unbind BumblebeeService " + e.toString());
                }
                mService = null;
            }
            // Also unbinds a bind still waiting for its service, so it never connects later.
            if (mBound) {
                mBound = false;
                mContext.unbindService(mConnection);
            }
        }
    }

    /**
     * Returns null without binding when either argument is null, so callers must check the result.
     */
    public static BumblebeeTool getBumblebeeProxy(Context context, BumblebeeCallback callback) {
        if (context == null || callback == null) {
            return null;
        }
        return new BumblebeeTool(context, callback);
    }

    /**
     * The callback is cleared before unbinding, so nothing is forwarded to the caller while
     * teardown is in progress.
     */
    public void onDestroy(){
        ZLogger.d(D, "close");
        mBumblebeeCallback = null;

        doUnbind();
    }

    /**
     * Runs onDestroy when the object is garbage collected; if onDestroy was already called,
     * mService is null and mBound is false, so only the log lines run.
     */
    @Override
    public void finalize() {
        ZLogger.d(D, "finalize");
        onDestroy();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ZLogger.d(D, "onServiceConnected：" + className.getPackageName());

            // Service has started; get a reference to the concrete service object.
            mService = IBumblebee.Stub.asInterface(service);
            try {
                if (mService != null) {
                    // The class name is the registration key; doUnbind and onServiceDisconnected
                    // unregister with the same key and the same mCallback.
                    mService.registerCallback(BumblebeeTool.class.getName(), mCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The caller is told the connection is up even if registerCallback threw, so event
            // callbacks may never arrive in that case.
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onServiceConnectionStateChanged(true, BumblebeeTool.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ZLogger.d(D, "onServiceDisconnected：" + className.getPackageName());

            try {
                if (mService != null) {
                    mService.unregisterCallback(BumblebeeTool.class.getName(),mCallback);
                }
            } catch (RemoteException e) {
                //There is nothing special we need to do if the service has crashed.
            }
            // Cleared so that the request methods take their unbound path until the rebind below
            // connects.
            mService = null;

            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onServiceConnectionStateChanged(false, BumblebeeTool.this);
            }
            // Restart BumblebeeService and bind to it again
            ZLogger.d("restart BumblebeeService...");
            // Starting the service before binding again keeps it running independently of this
            // binding; doBind then sets mBound again.
            Intent serviceIntent = new Intent(mContext, BumblebeeService.class);
            ContextCompat.startForegroundService(mContext, serviceIntent);
            doBind();
        }
    };

    /**
     * Register the callback to get the connection status
     */
    private IBumblebeeCallback.Stub mCallback = new IBumblebeeCallback.Stub() {

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
            // Stored before forwarding, so the static field holds the latest device even when this
            // instance's callback has already been cleared.
            mDevice = device;

            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onConnectionStateChanged(device, connectType, state);
            }
        }

        @Override
        public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onDspAudioEqReport(eqSampleRate, eqData);
            }
        }

        @Override
        public void onMotorStatusReport(boolean enable) {
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onMotorStatusReport(enable);
            }
        }

        @Override
        public void onMotorVibrationStatusReport(boolean isVibration) {
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onMotorVibrationStatusReport(isVibration);
            }
        }

        @Override
        public void onMotoModeParametersReport(int intensity, int interval, int repeatNums) {
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onMotoModeParametersReport(intensity, interval, repeatNums);
            }
        }

        @Override
        public void onToneAndTalkKeyEventReport(int actionMode){
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onToneAndTalkKeyEventReport(actionMode);
            }
        }

        @Override
        public void onAckReceived(int opcode, byte status) {
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onAckReceived(opcode, status);
            }
        }

        @Override
        public void onEventReported(int opCode, byte[] value) {
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onEventReported(opCode, value);
            }
        }

        @Override
        public void onReportOtaDeviceInfo(byte[] vendorInfo) {
            if (mBumblebeeCallback != null) {
                mBumblebeeCallback.onReportOtaDeviceInfo(vendorInfo);
            }
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo value, int reason) throws RemoteException {
        }

    };

    /**
     * Unlike the getters below, a RemoteException here is passed to the caller rather than caught.
     */
    public boolean isConnected(int typeFlag) throws RemoteException {
        if (mService == null) {
            return false;
        }
        return mService.isConnected(typeFlag);
    }

    /**
     * Always queries the BR/EDR type; any exception is printed and null is returned, the same as
     * when unbound.
     */
    public DeviceInfo getDeviceInfo() {
        try {
            if (mService != null) {
                return mService.getDeviceInfo(ConstantParam.TYPE_BR_EDR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BluetoothDevice getRemoteDevice() {
        try {
            if (mService != null) {
                // Refreshes the shared mDevice from the service, so every instance sees the new
                // value.
                mDevice = mService.getRemoteDevice();
            } else {
                // With no service, the shared field is reset to null for all instances; if the
                // remote call throws, mDevice keeps its previous value instead.
                mDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDevice;
    }

    public int getConnectState() {
        // Defaults to 0, so an unbound service or a failed call returns the same value as a
        // reported state of 0.
        int connectState = 0;
        try {
            if (mService != null) {
                connectState = mService.getConnectState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectState;
    }

    public int getLastConnectState() {
        // Same pattern as getConnectState: 0 when unbound or on failure.
        int connectState = 0;

        try {
            if (mService != null) {
                connectState = mService.getLastConnectState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connectState;
    }

    /**
     * Returns false when unbound or when the call throws, which callers cannot tell apart from a
     * real "unchanged".
     */
    public boolean isConnectionStateChanged() {
        try {
            if (mService != null) {
                return mService.isConnectionStateChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Start connection, finally, the results or status will be using the callback to report.
     *
     * @param address  Scan device address.
     * @param typeFlag TYPE_NONE,TYPE_BR_EDR,TYPE_BLE.
     * @return BeeError
     * @throws RemoteException
     */
    public BeeError startConnect(BluetoothDevice address, int typeFlag) throws RemoteException {
        // Code 16 marks the unbound case; otherwise the service's integer result is wrapped
        // unchanged, and a RemoteException propagates to the caller.
        if (mService == null) {
            return new BeeError(16);
        } else {
            int errCode = mService.startConnect(address, typeFlag);
            return new BeeError(errCode);
        }
    }

    /**
     * Disconnect if connected.
     *
     * @param typeFlag TYPE_NONE,TYPE_BR_EDR,TYPE_BLE.
     * @throws RemoteException
     */
    public void disconnect(int typeFlag) throws RemoteException {
        if (null != mService) {
            mService.disconnect(typeFlag);
        }
    }

    /**
     * Get status.
     *
     * @param typeFlag TYPE_NONE,TYPE_BR_EDR,TYPE_BLE.
     * @param cmd      Get type. ref:{@link ConstantParam#WRITE_CMD_ENABLE_DSP_EQ}, {@link ConstantParam#READ_REQ_CMD_SET_VERSION}.
     * @return BeeError
     * @throws RemoteException
     */
    public BeeError getStatus(int typeFlag, byte cmd) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            // cmd is forwarded as a byte; the constants referenced in the doc comment are ints, so
            // callers cast them.
            int errCode = mService.getStatus(typeFlag, cmd);
            return new BeeError(errCode);
        }
    }

    /**
     * Same wrapping as getStatus: code 16 when unbound, otherwise the service's own code.
     */
    public BeeError getName(int typeFlag, byte cmd) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            int errCode = mService.getName(typeFlag, cmd);
            return new BeeError(errCode);
        }
    }

    public BeeError changeDeviceName(int typeFlag, byte eventCode, String deviceName) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            // The name string is passed to the service as given; no length or null check is made
            // here.
            int errCode = mService.changeDeviceName(typeFlag, eventCode, deviceName);
            return new BeeError(errCode);
        }
    }

    public BeeError setLanguage(int typeFlag, byte language) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            int errCode = mService.setLanguage(typeFlag, language);
            return new BeeError(errCode);
        }
    }

    public BeeError setDspAudioEQ(int typeFlag, byte eqSampleRate, byte[] params) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            // params goes to the service untouched; the sample rate travels as a separate byte.
            int errCode = mService.setDspAudioEQ(typeFlag, eqSampleRate, params);
            return new BeeError(errCode);
        }
    }

    /**
     * Single button control calls,answer or hang up calls.
     *
     * @param typeFlag TYPE_NONE,TYPE_BR_EDR,TYPE_BLE.
     * @param keyCode  0x01: Talk Button. 0x02: Tone Button
     * @return BeeError
     * @throws RemoteException
     */
    public BeeError sendATone(int typeFlag, int keyCode) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            // keyCode is forwarded unchanged; the values accepted are those listed in the doc
            // comment.
            int errCode = mService.sendATone(typeFlag, keyCode);
            return new BeeError(errCode);
        }
    }

    /**
     * Get Funcation Indicator Bitmask
     *
     * @param typeFlag TYPE_NONE,TYPE_BR_EDR,TYPE_BLE.
     * @return return bitmask.
     * @throws RemoteException
     */
    public int getFuncationIndicator(int typeFlag) throws RemoteException {
        int bitmask = 0;

        // Returns 0 when unbound, which is the same as an empty bitmask from the service.
        if (mService == null) {
            return bitmask;
        } else {
            bitmask = mService.getFuncationIndicator(typeFlag);
        }
        return bitmask;
    }

    public BeeError setTtsLanguage(int typeFlag, byte language) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            int errCode = mService.setTtsLanguage(typeFlag, language);
            return new BeeError(errCode);
        }
    }

    /**
     * paramsIndex is passed through as an int with no range check on this side.
     */
    public BeeError setAudioEqSettingIndex(int typeFlag, int paramsIndex) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            int errCode = mService.setAudioEqSettingIndex(typeFlag, paramsIndex);
            return new BeeError(errCode);
        }
    }

    /**
     * Set Motor mode
     *
     * @param typeFlag  TYPE_NONE,TYPE_BR_EDR,TYPE_BLE.
     * @param intensity Intensity of vibration
     * @param interval  Interval of vibration
     * @param repeat    Number of vibrations
     * @return BeeError
     * @throws RemoteException
     */
    public BeeError setVibratorMode(int typeFlag, int intensity, int interval, int repeat) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            // All three vibration values are forwarded unchanged; any validation happens in the
            // service.
            int errCode = mService.setVibratorMode(typeFlag, intensity, interval, repeat);
            return new BeeError(errCode);
        }
    }

    public BeeError setMfb(int typeFlag, byte mfbMode) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            // mfbMode is passed through as a byte with no range check on this side.
            int errCode = mService.setMfb(typeFlag, mfbMode);
            return new BeeError(errCode);
        }
    }

    public BeeError getMfbSettings(int typeFlag) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            // Reuses the generic read request with READ_REQ_TONE_AND_TALK_GET_MFB_SETTING (0x0D);
            // the returned BeeError only reflects whether the request was issued.
            int errCode = mService.readReq(typeFlag, ConstantParam.READ_REQ_TONE_AND_TALK_GET_MFB_SETTING);
            return new BeeError(errCode);
        }
    }

    /**
     * Raw command bytes go to the service as given; code 16 is returned when unbound, the same as
     * the other wrapped requests.
     */
    public BeeError sendUserCommand(int typeFlag, byte[] params) throws RemoteException {
        if (mService == null) {
            return new BeeError(16);
        } else {
            int errCode = mService.sendUserCommand(typeFlag, params);
            return new BeeError(errCode);
        }
    }

    public static void transmitClass(Class clazz) {
    }
}
