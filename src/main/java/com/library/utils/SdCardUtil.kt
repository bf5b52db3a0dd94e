package com.library.utils

import android.content.Context
import java.io.File

object SdCardUtil {

    /**
     * 创建应用的文件目录。使用应用自己的外部文件目录（不需要存储权限），不可用时用内部filesDir
     */
    fun initFileDir(context: Context, dirName: String) {
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(root, dirName)
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }
}
