package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.bbpro.model.DeviceInfo;

/**
 * Listener of BeeProManager and BumblebeeTool. Every method has an empty default, so a listener
 * overrides only what it needs.
 */
public abstract class BumblebeeCallback {

    /**
     * @param state one of the STATE_* values of BaseBeeProManager
     */
    public void onStateChanged(int state) {
    }

    /**
     * @param bumblebeeTool the proxy whose binding changed; null when the manager reports it
     */
    public void onServiceConnectionStateChanged(boolean status, BumblebeeTool bumblebeeTool) {
    }

    /**
     * @param state 0 idle, 256 connecting, 512 connected, 768 disconnecting
     */
    public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
    }

    public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
    }

    public void onMotorStatusReport(boolean isEnabled) {
    }

    public void onMotorVibrationStatusReport(boolean isVibrating) {
    }

    public void onMotoModeParametersReport(int onTime, int offTime, int count) {
    }

    public void onToneAndTalkKeyEventReport(int opcode) {
    }

    public void onAckReceived(int opcode, byte status) {
    }

    public void onEventReported(int opcode, byte[] params) {
    }

    public void onReportOtaDeviceInfo(byte[] data) {
    }

    public void onDeviceInfoChanged(DeviceInfo deviceInfo, int infoIndex) {
    }
}
