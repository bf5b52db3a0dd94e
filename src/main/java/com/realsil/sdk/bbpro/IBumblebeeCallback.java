/*
 * Declares the events Bumblebee reports back to a registered listener, with a Stub that makes the
 * listener its own binder. The Stub attaches itself under DESCRIPTOR and returns itself from
 * asBinder. It has no asInterface, so the implementing object is handed over directly.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.realsil.sdk.bbpro.model.DeviceInfo;

/**
 * Callback registered with IBumblebee, in the form AIDL generates. Used in-process only.
 */
public interface IBumblebeeCallback extends IInterface {

    /**
     * Local-side implementation stub.
     */
    public static abstract class Stub extends Binder implements IBumblebeeCallback {
        /**
         * Key under which attachInterface registers the callback; it differs from IBumblebee's
         * descriptor, so a lookup by either string finds only its own kind.
         */
        private static final String DESCRIPTOR = "com.realsil.sdk.bbpro.IBumblebeeCallback";

        public Stub() {
            // Attaching here lets queryLocalInterface on this binder return the callback object.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // Returning this means asBinder hands out the listener object itself.
            return this;
        }
    }

    /**
     * @param state 0 idle, 256 connecting, 512 connected, 768 disconnecting
     */
    void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) throws RemoteException;

    void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) throws RemoteException;

    void onMotorStatusReport(boolean isEnabled) throws RemoteException;

    void onMotorVibrationStatusReport(boolean isVibrating) throws RemoteException;

    void onMotoModeParametersReport(int onTime, int offTime, int count) throws RemoteException;

    void onToneAndTalkKeyEventReport(int opcode) throws RemoteException;

    void onAckReceived(int ackedOpcode, byte status) throws RemoteException;

    void onEventReported(int opcode, byte[] params) throws RemoteException;

    void onReportOtaDeviceInfo(byte[] data) throws RemoteException;

    void onDeviceInfoChanged(DeviceInfo deviceInfo, int infoIndex) throws RemoteException;
}
