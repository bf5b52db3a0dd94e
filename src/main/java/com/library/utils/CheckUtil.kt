package com.library.utils

object CheckUtil {

    /**
     * 判断两个字符串是否相等（可为null）
     */
    fun checkEqual(a: String?, b: String?): Boolean {
        return a == b
    }
}
