package com.realsil.sdk.bbpro.applicationlayer;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.bbpro.model.DeviceInfo;

/**
 * Events of an ApplicationLayer. Every method has an empty default.
 */
public abstract class ApplicationLayerCallback {

    /**
     * @param state 0 idle, 256 connecting, 512 connected, 768 disconnecting
     */
    public void onConnectionStateChanged(BluetoothDevice device, ApplicationLayer applicationLayer,
                                         boolean isConnected, int state) {
    }

    public void onDeviceInfoChanged(DeviceInfo deviceInfo, int infoIndex) {
    }

    public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
    }

    /**
     * @param ackId  opcode of the acknowledged command
     * @param status 0 on success
     */
    public void onAckReceived(int ackId, byte status) {
    }

    public void onEventReported(int opcode, byte[] params) {
    }

    public void onMotorStatusReport(boolean isEnabled) {
    }

    public void onMotorVibrationStatusReport(boolean isVibrating) {
    }

    public void onMotoModeParametersReport(int onTime, int offTime, int count) {
    }

    public void onToneAndTalkKeyEventReport(int opcode) {
    }

    public void onError(int errorCode) {
    }

    public void onReportOtaDeviceInfo(byte[] data) {
    }
}
