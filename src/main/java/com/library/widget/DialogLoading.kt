package com.library.widget

import android.app.Dialog
import android.content.Context
import android.view.Window
import com.library.R

/**
 * 加载中对话框
 */
class DialogLoading(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
    }

    /**
     * 显示
     * @param cancelable 是否可以取消
     */
    fun show(cancelable: Boolean) {
        setCancelable(cancelable)
        show()
    }
}
