/*
 * Stateless helpers that change an activity window's status bar, and each one does nothing below
 * its API level. Dark mode turns on dark icons and colors the bar from a library color resource.
 * Light mode resets the flags. Fill makes the bar translucent so content draws beneath it.
 */
package com.library.utils

import android.app.Activity
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.library.R

object StatusBarUtil {

    /**
     * 判断平台版本是否大于等于6.0（包括6.0）
     */
    val isSupportSetBarDark: Boolean
        get() = SDK_INT >= Build.VERSION_CODES.M

    /**
     * 系统版本4.4以上可以使用状态栏填充
     */
    val isSupportSetFillStatusBar: Boolean
        get() = SDK_INT >= Build.VERSION_CODES.KITKAT

    /**
     * 设置状态栏颜色为深色模式，设置状态栏字体颜色为深色
     */
    fun setStatusBarDarkMode(activity: Activity) {
        if (isSupportSetBarDark) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val decorView = activity.window.decorView
            // Assigning instead of OR-ing replaces every other system UI visibility flag already
            // on the decor view.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            setStatusBarColor(activity, ContextCompat.getColor(activity, R.color.title_bar_color))
        }
    }

    /**
     * 设置状态栏颜色为浅色模式，设置状态栏字体颜色为浅色
     */
    fun setStatusBarLightMode(activity: Activity) {
        if (isSupportSetBarDark) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val decorView = activity.window.decorView
            // Leaving only LAYOUT_STABLE drops LIGHT_STATUS_BAR, so the icons turn light again,
            // while the bar color stays as it was.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * 设置状态栏颜色
     */
    fun setStatusBarColor(activity: Activity, color: Int) {
        // This check still matters for direct callers, since only dark mode guarantees API 23 or
        // higher.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = color
        }
    }

    /**
     * 设置半透明状态栏，内容填充到状态栏区域
     */
    fun setFillStatusBar(activity: Activity) {
        if (isSupportSetFillStatusBar) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}
