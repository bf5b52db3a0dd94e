package com.library.utils.screen

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * 刘海屏适配，基于系统的DisplayCutout（Android 9及以上）
 */
class NotchScreenManager private constructor() {

    companion object {
        private val instance = NotchScreenManager()

        @JvmStatic
        fun getInstance(): NotchScreenManager {
            return instance
        }
    }

    /**
     * 允许窗口内容延伸到刘海区域
     */
    fun setDisplayInNotch(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = activity.window
            val params = window.attributes
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = params
        }
    }

    /**
     * 获取刘海信息。窗口附加后才能拿到DisplayCutout，所以在decorView.post中回调（主线程）
     */
    fun getNotchInfo(activity: Activity, callback: INotchScreen.NotchScreenCallback) {
        val decorView = activity.window.decorView
        decorView.post {
            val info = INotchScreen.NotchScreenInfo()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val cutout = decorView.rootWindowInsets?.displayCutout
                if (cutout != null) {
                    info.notchRects = cutout.boundingRects
                    info.hasNotch = info.notchRects.isNotEmpty()
                }
            }
            callback.onResult(info)
        }
    }
}
