/*
 * Splash screen that asks for storage permissions and then opens MainActivity. On the first launch
 * it waits 3000 ms; after that it goes on with no delay, using a cached flag. A handler message
 * triggers the jump. Refusing the permissions posts CloseEvent and finishes.
 */
package com.brirenia.letshear.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.brirenia.letshear.R
import com.brirenia.letshear.event.CloseEvent
import com.brirenia.letshear.event.SplashOnCreateEvent
import com.brirenia.letshear.utils.Constant
import com.library.activity.BasePermissionActivity
import com.library.utils.CacheUtil
import org.greenrobot.eventbus.EventBus

class SplashActivity : BasePermissionActivity() {
    companion object {
        const val MSG_JUMP: Int = 0x65
        const val JUMP_TIME = 3000L
        const val JUMP_TIME_0 = 0L
    }

    /**
     * The callback returns false, so the message is not marked as handled and the handler's
     * default handling still runs.
     */
    private val mHandler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            MSG_JUMP -> {
                jumpPageOperate()
            }
        }
        false
    })
    override fun getViewId(): Int {
        return R.layout.activity_splash
    }

    override fun onGetIntent(bundle: Intent) {

    }

    override fun isUseBaseTitleBar(): Boolean {
        return false
    }

    override fun permissionsGranted(perms: Array<String>, requestCode: Int) {
        // The first-launch flag defaults to true when absent, so a fresh install waits 3000 ms.
        var nextIntentTime = if (CacheUtil.get(Constant.CACHE_FIRST_ENTER_APP, true)) JUMP_TIME else JUMP_TIME_0
        // Removing pending messages first ensures repeated grants schedule only one jump.
        mHandler.removeMessages(MSG_JUMP)
        mHandler.sendEmptyMessageDelayed(MSG_JUMP, nextIntentTime)
    }

    override fun refuseOperate() {
        showToast(R.string.no_permission)
        EventBus.getDefault().post(CloseEvent())
        finishSimple()
    }

    private fun jumpPageOperate() {
        startActivity(Intent(this, MainActivity::class.java))
        EventBus.getDefault().post(SplashOnCreateEvent())
        finishSimple()
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
        // The flag is cleared only after a real jump, so a launch left before the delay ends still
        // counts as the first.
        CacheUtil.put(Constant.CACHE_FIRST_ENTER_APP, false)
    }

    override fun init(savedInstanceState: Bundle?) {
        // When the task is brought to the front instead of started, the splash closes at once
        // without asking for permissions again.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finishSimple()
            return
        }
        requiresPermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), getString(R.string.no_permission), 101);

    }

    override fun onBackPressed() {
    }

    override fun isSetStatusBarDarkMode(): Boolean {
        return false
    }

}
