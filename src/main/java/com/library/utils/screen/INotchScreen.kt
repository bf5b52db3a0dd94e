package com.library.utils.screen

import android.graphics.Rect

/**
 * 刘海屏相关的回调与信息
 */
interface INotchScreen {

    interface NotchScreenCallback {
        fun onResult(info: NotchScreenInfo)
    }

    class NotchScreenInfo {
        /**
         * 是否是刘海屏
         */
        var hasNotch = false

        /**
         * 刘海区域（窗口坐标）
         */
        var notchRects: List<Rect> = emptyList()
    }
}
