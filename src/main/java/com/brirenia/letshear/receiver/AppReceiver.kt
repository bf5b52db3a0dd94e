/*
 * Listens for Bluetooth broadcasts and logs each action it receives. An ACL connection is only
 * logged. For adapter state changes, only the switch turning on is forwarded to EventBus as a
 * BlueToothSwitchEvent.
 */
package com.brirenia.letshear.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brirenia.letshear.event.BlueToothSwitchEvent
import com.library.utils.LogUtil

import org.greenrobot.eventbus.EventBus

class AppReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtil.e("AppReceiver。" + intent?.action)
        if (BluetoothDevice.ACTION_ACL_CONNECTED == intent?.action) {//低水平连接
            try {
                LogUtil.e("低水平(ACL)与远程设备连接已经建立。")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED == (intent?.action ?: "")) {//蓝牙开关
            // A missing extra defaults to 0, which matches neither STATE_OFF nor STATE_ON.
            // Intermediate states such as turning on or off are ignored the same way.
            val status = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
            when (status) {
                BluetoothAdapter.STATE_OFF -> {
                    LogUtil.e("蓝牙开关 已关闭 ")
                }
                BluetoothAdapter.STATE_ON -> {
                    LogUtil.e("蓝牙开关 已打开 ")
                    // Posted on the default EventBus only for STATE_ON, so subscribers hear
                    // nothing when the switch goes off.
                    EventBus.getDefault().post(BlueToothSwitchEvent())
                }
            }
        }
    }
}
