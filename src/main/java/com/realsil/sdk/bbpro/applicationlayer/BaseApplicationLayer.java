package com.realsil.sdk.bbpro.applicationlayer;

import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.core.logger.ZLogger;

/**
 * Holds the device info of one connection and reports its changes to the callback.
 */
public abstract class BaseApplicationLayer {
    protected ApplicationLayerCallback mCallback;
    protected DeviceInfo mDeviceInfo;

    /**
     * Never null: an empty DeviceInfo is created on first use.
     */
    public DeviceInfo getDeviceInfo() {
        if (mDeviceInfo == null) {
            mDeviceInfo = new DeviceInfo();
        }
        return mDeviceInfo;
    }

    /**
     * @param index which part of the device info changed, e.g. 1 language, 2 BR/EDR name
     */
    protected void notifyDeviceInfoChanged(int index) {
        if (mCallback != null) {
            mCallback.onDeviceInfoChanged(getDeviceInfo(), index);
        } else {
            ZLogger.w("no callback registed");
        }
    }
}
