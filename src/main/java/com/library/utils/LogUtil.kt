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

    fun d(msg: String) = d(TAG, msg)

    fun d(tag: String, msg: String) {
        if (isDebug) Log.d(tag, msg)
    }

    fun w(msg: String) = w(TAG, msg)

    fun w(tag: String, msg: String) {
        if (isDebug) Log.w(tag, msg)
    }

    fun e(msg: String) = e(TAG, msg)

    fun e(tag: String, msg: String) {
        if (isDebug) Log.e(tag, msg)
    }
}
