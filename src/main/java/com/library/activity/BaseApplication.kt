package com.library.activity

import android.app.Activity
import android.app.Application
import java.util.Stack

/**
 * 应用的Application基类，管理Activity堆栈
 */
open class BaseApplication : Application() {

    companion object {
        private lateinit var instance: BaseApplication

        /**
         * 应用是否在前台（最后一次onStart/onStop决定）
         */
        private var isAppRunningFront = false

        @JvmStatic
        fun getInstance(): BaseApplication {
            return instance
        }

        @JvmStatic
        fun setIsAppRunningFront(front: Boolean) {
            isAppRunningFront = front
        }
    }

    private val activityStack = Stack<Activity>()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * 添加Activity到堆栈
     */
    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    /**
     * 结束指定的Activity并移出堆栈；已在销毁中的（如旋转屏幕时）只移出堆栈，
     * 否则finish会关掉以同一token重建的Activity
     */
    fun finishActivity(activity: Activity) {
        activityStack.remove(activity)
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.finish()
        }
    }

    /**
     * 获取当前Activity（堆栈中最后一个加入的）
     */
    fun currentActivity(): Activity {
        return activityStack.lastElement()
    }

    /**
     * 结束所有Activity
     */
    fun finishAllActivity() {
        // 遍历副本：每个Activity的onDestroy会通过finishActivity把自己移出堆栈
        for (activity in ArrayList(activityStack)) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
    }
}
