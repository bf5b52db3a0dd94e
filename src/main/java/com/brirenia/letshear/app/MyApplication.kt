/*
 * On process start, publishes the application as a global instance, then sets up logging, a file
 * directory, Hawk storage and the Realtek Bluetooth SDK in that order.
 */
package com.brirenia.letshear.app

import com.library.activity.BaseApplication
import com.library.utils.LogUtil
import com.library.utils.SdCardUtil
import com.orhanobut.hawk.Hawk
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.BeeProParams
import com.realsil.sdk.bbpro.RtkBbpro
import com.realsil.sdk.core.RtkCore

/**
 *  @Description:  App
 */
class MyApplication : BaseApplication() {

    companion object {
        /**
         * Reading this before onCreate has run throws, since it is lateinit.
         */
        lateinit var instance: MyApplication
            private set
    }


    override fun onCreate() {
        super.onCreate()
        instance = this
        LogUtil.init(false)
        SdCardUtil.initFileDir(this, "btepapp")
        Hawk.init(this@MyApplication)
            .build()
        initBluetoothSdk()
    }

    /**
     * 初始化蓝牙Sdk
     */
    private fun initBluetoothSdk() {
        /**BEE SDK 初始化 */
        RtkCore.init(this)
        RtkBbpro.initialize(this)
        // Disables auto-connect, OTA and TTS; enables data sync on connect, A2DP, HFP listening,
        // and the function and EQ modules.
        val params =
            BeeProParams.Builder().autoConnectOnStart(false).foreground(false).syncDataWhenConnected(true)
                .connectA2dp(true).listenHfp(true).functionModuleEnabled(true).otaModuleEnabled(false)
                .ttsModuleEnabled(false).eqModuleEnabled(true).build()
        val sdkManager: BeeProManager = BeeProManager.getInstance(this@MyApplication)
        sdkManager.initialize(params)
    }
}
