package com.brirenia.letshear.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

class AppUtil {
    companion object {
        /**
         * True when this process is not in the foreground, judged by its importance in the
         * running app processes; a process missing from the list counts as in the background.
         */
        fun isRunInBackground(context: Context): Boolean {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = activityManager.runningAppProcesses ?: return true
            for (info in processes) {
                if (info.pid == Process.myPid()) {
                    return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            }
            return true
        }

        /**
         * Brings the app's own task to the front; does nothing when the app has no task.
         */
        fun moveToFront(context: Context) {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.appTasks.firstOrNull()?.moveToFront()
        }
    }
}
