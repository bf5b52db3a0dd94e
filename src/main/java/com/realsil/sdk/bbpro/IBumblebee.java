/*
 * Declares the binder contract of the Bumblebee service and a Stub that resolves only to an object
 * in the same process. The Stub constructor attaches the instance under DESCRIPTOR. asInterface
 * then finds it through queryLocalInterface and casts it back, so a caller gets the implementation
 * itself rather than a wrapper. The abstract methods are implemented by a Stub subclass.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.realsil.sdk.bbpro.model.DeviceInfo;

/**
 * Binder interface of BumblebeeService, in the form AIDL generates. The service runs in the app's
 * process, so the Stub is only used in-process: asInterface returns the service's own binder
 * object.
 */
public interface IBumblebee extends IInterface {

    /**
     * Local-side implementation stub.
     */
    public static abstract class Stub extends Binder implements IBumblebee {
        /**
         * asInterface only works because attachInterface and queryLocalInterface both use this one
         * string; a changed string on either side alone makes asInterface return null.
         */
        private static final String DESCRIPTOR = "com.realsil.sdk.bbpro.IBumblebee";

        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR; without it
            // queryLocalInterface finds nothing and asInterface returns null even in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process IBumblebee behind the binder, or null when there is none.
         */
        public static IBumblebee asInterface(IBinder obj) {
            // A null binder, such as one from a service that returned nothing on bind, yields null
            // rather than an exception.
            if (obj == null) {
                return null;
            }
            // Returns the object attached under DESCRIPTOR, if any; the instanceof check guards
            // the cast in case something else was attached under it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBumblebee) {
                return (IBumblebee) iin;
            }
            // Any binder with no matching local interface ends here, so callers must handle null.
            return null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so asBinder and asInterface round-trip to the same
            // object.
            return this;
        }
    }

    void onFinishBind() throws RemoteException;

    void registerCallback(String packageName, IBumblebeeCallback callback) throws RemoteException;

    void unregisterCallback(String packageName, IBumblebeeCallback callback) throws RemoteException;

    boolean isConnected(int connectType) throws RemoteException;

    int startConnect(BluetoothDevice device, int connectType) throws RemoteException;

    BluetoothDevice getRemoteDevice() throws RemoteException;

    DeviceInfo getDeviceInfo(int connectType) throws RemoteException;

    int getConnectState() throws RemoteException;

    int getLastConnectState() throws RemoteException;

    boolean isConnectionStateChanged() throws RemoteException;

    int disconnect(int connectType) throws RemoteException;

    int getStatus(int connectType, byte statusFlag) throws RemoteException;

    int getName(int connectType, byte type) throws RemoteException;

    int changeDeviceName(int connectType, byte type, String name) throws RemoteException;

    int setLanguage(int connectType, byte language) throws RemoteException;

    int setEqIndexParameter(int connectType, byte eqIndex, byte[] eqData) throws RemoteException;

    int getEqIndexParameter(int connectType, byte eqIndex) throws RemoteException;

    int setEqIndex(int connectType, byte eqIndex) throws RemoteException;

    int readReq(int connectType, int op) throws RemoteException;

    int writeCmd(int connectType, int op) throws RemoteException;

    int setTtsLanguage(int connectType, byte language) throws RemoteException;

    int setDspAudioEQ(int connectType, byte sampleRate, byte[] data) throws RemoteException;

    int sendATone(int connectType, int keyCode) throws RemoteException;

    boolean isEqSettingsEnabled() throws RemoteException;

    int setAudioEqSettingIndex(int connectType, int index) throws RemoteException;

    int getFuncationIndicator(int connectType) throws RemoteException;

    int setVibratorMode(int connectType, int vibratorMode, int vibratorMoleValue, int isrType) throws RemoteException;

    int setMfb(int connectType, byte mfb) throws RemoteException;

    int sendUserCommand(int connectType, byte[] data) throws RemoteException;
}
