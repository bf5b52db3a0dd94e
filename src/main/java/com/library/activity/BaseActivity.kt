/*
 * Wraps each subclass layout in a shared root with an optional common title bar, styles the status
 * bar, registers the activity with the application stack, and offers helpers for navigation,
 * toasts, a loading dialog and request errors. onCreate runs a fixed order: status bar styling,
 * stack registration, intent delivery, layout assembly, title-bar lookup and notch offset, back
 * click, dialog creation, and then the subclass init. Subclasses supply getViewId, onGetIntent and
 * init, and can override the open flags to drop the title bar, the transparent status bar or the
 * dark status text.
 */
package com.library.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.library.R
import com.library.utils.LogUtil
import com.library.utils.StatusBarUtil
import com.library.utils.screen.INotchScreen
import com.library.utils.screen.NotchScreenManager
import com.library.widget.DialogLoading

import org.greenrobot.eventbus.EventBus

/**
 * 应用所有Activity的基座
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * These are nullable because they are found by id after setContentView; when the base title
     * bar is off and the child layout lacks these ids, they stay null, so every helper uses safe
     * calls.
     */
    protected var mIvBack: ImageView? = null
    protected var rl_back: RelativeLayout? = null
    protected var mTvTitle: TextView? = null
    protected var llTitleBar: LinearLayout? = null
    protected var rl_right: RelativeLayout? = null
    protected var tv_right: TextView? = null
    /**
     * Set to this in onCreate before the inflaters use it; reading it before onCreate throws.
     */
    lateinit var mContext: BaseActivity // 上下文对象
        protected set

    /**
     * A single Toast is reused, so each new message replaces the text instead of queuing another
     * toast.
     */
    private var mToast: Toast? = null
    /**
     * Created in onCreate, replaced by showLoading when null or on request, and set to null in
     * onDestroy.
     */
    private var mLoading: DialogLoading? = null

    protected var rl_title_bar: RelativeLayout? = null

    private val notchScreenManager = NotchScreenManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is built, so the window styling is already in place when content
        // is attached.
        doSystemBarTint()

        // 加入Application堆栈中进行管理
        BaseApplication.getInstance().addActivity(this)
        mContext = this

        // onGetIntent runs only when the intent carries extras, and it runs before init, so values
        // parsed from extras are ready there.
        if (intent != null && intent.extras != null) {
            onGetIntent(intent)
        }

        //拿到子布局
        val rootViewId = getViewId()
        // The title bar is added to activity_base first and the child layout second, so the title
        // comes before the content in the container.
        val root = LayoutInflater.from(mContext).inflate(R.layout.activity_base, null) as ViewGroup
        //增加标题头
        if (isUseBaseTitleBar()) {
            root.addView(LayoutInflater.from(mContext).inflate(R.layout.widget_title, null))
        }
        //把子布局增加进去
        root.addView(LayoutInflater.from(mContext).inflate(rootViewId, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        //最终显示的布局
        setContentView(root)
        if (isSetStatusBarDarkMode()) {
            // 沉浸式,状态栏文字黑白修改
            StatusBarUtil.setStatusBarDarkMode(mContext)
        }

        //获取标题头部件
        mIvBack = findViewById(R.id.iv_back)
        rl_back = findViewById(R.id.rl_back)
        rl_right = findViewById(R.id.rl_right)
        mTvTitle = findViewById(R.id.tv_title)
        llTitleBar = findViewById(R.id.ll_title_bar)
        tv_right = findViewById(R.id.tv_right)
        rl_title_bar = findViewById(R.id.rl_title_bar)
        if (isUseBaseTitleBar()) {
            notchScreenManager.setDisplayInNotch(this)
            // Pushes the title bar below the notch by setting its top margin to the notch rect's
            // bottom edge; for example, a rect ending at y=80 gives topMargin 80. The margin is
            // set again for each rect, so with several rects the last one wins. The cast expects
            // rl_title_bar to sit in a LinearLayout.
            notchScreenManager.getNotchInfo(this, object : INotchScreen.NotchScreenCallback {
                override fun onResult(info: INotchScreen.NotchScreenInfo) {
                    LogUtil.i("Is this screen notch? " + info.hasNotch)
                    if (info.hasNotch) {
                        for (rect in info.notchRects) {
                            LogUtil.i("notch screen Rect =  " + rect.toShortString())
                            val linearParams = rl_title_bar?.layoutParams as LinearLayout.LayoutParams
                            linearParams.topMargin = rect.bottom
                            rl_title_bar?.layoutParams = linearParams
                        }
                    }
                }
            })
        }
        //标题头点击事件
        setBackClick()
        // Created before init so subclasses can call showLoading there.
        mLoading = DialogLoading(mContext)
        // Subclass setup runs last, once the layout, title-bar views, back click and dialog all
        // exist.
        init(savedInstanceState)
    }

    /**
     * 是否设置状态栏文字颜色   true:黑色
     */
    protected open fun isSetStatusBarDarkMode(): Boolean = true

    /**
     * When transparentStatusBar is true, ImmersionBar makes the status bar fully transparent,
     * treats ll_title_bar as the title bar, and resizes the layout for the soft keyboard.
     */
    protected open fun doSystemBarTint() {
        if (transparentStatusBar()) {
            ImmersionBar.with(this)
                    .apply {
                        titleBar(R.id.ll_title_bar)
                    }.statusBarAlpha(0f)//状态栏透明
                    .flymeOSStatusBarFontColorInt(0xFF000000.toInt())
                    .statusBarDarkFont(false)
                    .keyboardEnable(true)
                    .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    .init() //必须调用方可沉浸式
        }
    }

    /**
     * 是否是透明状态栏
     */
    protected open fun transparentStatusBar(): Boolean {
        return true
    }

    /**
     * 是否显示标题栏
     */
    protected open fun isUseBaseTitleBar(): Boolean = true

    //页面标题头点击事件
    private fun setBackClick() {
        // Back goes through the overridden finish, so it also plays the slide-right exit.
        rl_back?.setOnClickListener { finish() }
    }


    /**
     * 设置标题栏左边部分是否显示
     *
     * @param visibility 传入View.VISIBLE时隐藏，其他值时显示
     */
    fun setLeftViewVisibility(visibility: Int) {
        rl_back?.visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * 设置标题栏内容
     */
    protected fun setTitleText(res: Int) {
        setTitleText(getString(res))
    }

    protected fun setTitleText(title: String?) {
        // runOnUiThread lets this be called from a background thread, for example from a request
        // callback.
        runOnUiThread { mTvTitle?.text = title }
    }

    protected fun setRightText(res: Int) {
        setRightText(getString(res))
    }

    protected fun setRightText(text: String) {
        runOnUiThread {
            // tv_right is looked up again here instead of using the cached field; iv_right has no
            // cached field.
            val tvRight = findViewById<TextView>(R.id.tv_right)
            tvRight?.text = text
        }
    }

    protected fun setRightImage(res: Int) {
        runOnUiThread {
            val ivRight = findViewById<ImageView>(R.id.iv_right)
            ivRight?.setImageResource(res)
        }
    }

    /**
     * 获取布局id（子类 实现）
     */
    protected abstract fun getViewId(): Int

    protected abstract fun onGetIntent(intent: Intent)

    protected abstract fun init(savedInstanceState: Bundle?)

    override fun onStart() {
        super.onStart()
        // Set whenever any BaseActivity becomes visible and cleared in onStop.
        BaseApplication.setIsAppRunningFront(true)
    }

    override fun onStop() {
        super.onStop()
        BaseApplication.setIsAppRunningFront(false)
    }

    override fun finish() {
        super.finish()
        // Every finish, including the back click and finishResult, plays the slide-right pair;
        // finishSimple skips it.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out)
    }

    fun finishSimple() {
        // Calls the superclass finish directly, so no transition is applied.
        super.finish()
    }

    /**
     * 结束当前返回结果
     *
     * @param intent
     */
    fun finishResult(intent: Intent) {
        // The result is always RESULT_OK, and finish then adds the exit animation.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 结束当前返回结果
     */
    fun finishResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    public override fun onDestroy() {
        // The dialog is dismissed and released before super.onDestroy, and the activity leaves the
        // application stack after it.
        dismissLoading()
        mLoading = null
        super.onDestroy()
        BaseApplication.getInstance().finishActivity(this)
    }

    /**
     * ============================ 启动Activity相关方法 ============================
     */

    fun startActivity(bundle: Bundle?, target: Class<*>) {
        val intent = Intent(this, target)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
        // Applied right after the launch, so the new screen slides in from the left.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
    }

    fun startForResult(bundle: Bundle?, requestCode: Int, target: Class<*>) {
        val intent = Intent(this, target)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
    }

    /**
     * ============================ 提示窗相关方法 ============================
     */

    fun showToast(res: Int) {
        showToast(getString(res))
    }

    fun showToast(message: Any?) {
        runOnUiThread {
            if (mToast == null) {
                // On a nullable Any, toString yields the text "null", so a null message shows as
                // "null".
                mToast = Toast.makeText(mContext, "" + message.toString(), Toast.LENGTH_SHORT)
                mToast?.setGravity(Gravity.CENTER, 0, 0)
            } else {
                mToast?.setText("" + message.toString())
                mToast?.setDuration(Toast.LENGTH_SHORT)
            }
            mToast?.show()
        }
    }

    fun showLoading(cancelable: Boolean = true, recreate: Boolean = false) {
        // With recreate set, the old instance is dismissed and replaced here.
        if (recreate || mLoading == null) {
            mLoading?.dismiss()
            mLoading = DialogLoading(mContext)
        }
        // isShowing is checked on the calling thread, while show itself is posted to the UI
        // thread.
        if (mLoading != null && (!mLoading!!.isShowing)) {
            runOnUiThread { mLoading?.show(cancelable) }
        }
    }

    fun dismissLoading() {
        // Dismiss is posted only if the dialog exists and is showing, so a call with no open
        // dialog does nothing.
        if (mLoading != null && mLoading!!.isShowing) {
            runOnUiThread { mLoading?.dismiss() }
        }
    }

    /**
     * ============================ http请求错误处理 ============================
     */

    /**
     * 请求错误提示
     */
    fun showErrorMsg(code: String, msg: String) {
        // Every code shows the toast; only the matching code also posts the event.
        showToast(msg)
        if ("5000102" == code) {
            // 错误码为该值时，通过EventBus发送通知
            EventBus.getDefault().post(5000103)
        }
    }
}
