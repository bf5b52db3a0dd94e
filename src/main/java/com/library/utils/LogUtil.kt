package com.library.utils

import android.util.Log

/**
 * 日志工具，init(false)时不输出
 */
object LogUtil {
    private const val TAG = "LogUtil"

    @Volatile
    private var isDebug = true

    fun init(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    fun i(msg: String) = i(TAG, msg)

    fun i(tag: String, msg: String) {
        if (isDebug) Log.i(tag, msg)
    }

    fun d(msg: String) {
        if (isDebug) Log.d(TAG, msg)
    }

    fun w(msg: String) {
        if (isDebug) Log.w(TAG, msg)
    }

    fun e(msg: String) = e(TAG, msg)

    fun e(tag: String, msg: String) {
        if (isDebug) Log.e(tag, msg)
    }
}
