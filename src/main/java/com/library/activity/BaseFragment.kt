/*
 * Base Fragment that keeps its inflated view across view recreations, splits setup into an
 * every-time init and a one-time firstInit, and forwards navigation, toast, loading and error
 * helpers to the host BaseActivity. onCreate captures the host; onCreateView returns the cached or
 * newly inflated layout after detaching it from any old parent; onActivityCreated calls init and,
 * only on the first pass, firstInit.
 */
package com.library.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.library.R

import org.greenrobot.eventbus.EventBus

/**
 * 应用所有Fragment的基类
 */
abstract class BaseFragment : Fragment() {
    protected var contentView // 父视图
            : View? = null
    protected var mIsCreated // 是否已经加载
            = false
    protected var mContext: BaseActivity? = null // 上下文对象

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a BaseActivity, because the cast throws for any other activity.
        mContext = activity as BaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // viewId is read here, so subclasses must return a valid layout id by this point.
        return setContentView(inflater, viewId)
    }

    protected abstract val viewId: Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.init(savedInstanceState)
        // init runs on every view creation, but firstInit runs once per fragment instance, because
        // mIsCreated stays true while the instance lives, for example after returning from the
        // back stack.
        if (!mIsCreated) {
            this.firstInit(savedInstanceState)
        }
        mIsCreated = true
    }

    protected abstract fun init(savedInstanceState: Bundle?)

    /**
     * 首次加载数据
     *
     * @param savedInstanceState
     */
    protected abstract fun firstInit(savedInstanceState: Bundle?)

    protected fun onBackKeyPressed(): Boolean {
        return false
    }

    // 设置填充布局
    private fun setContentView(inflater: LayoutInflater, resId: Int): View? {
        // The view is inflated once and then returned again on later onCreateView calls.
        if (contentView == null) {
            contentView = inflater.inflate(resId, null)
        }
        val parent = contentView?.parent
        // A cached view may still be attached to the previous container, so it is detached before
        // being handed back.
        if (parent != null && parent is ViewGroup) {
            parent.removeView(contentView)
        }

        return contentView
    }

    protected fun finish() {
        mContext?.finish()
    }

    /**
     * 关闭但不加动画
     */
    protected fun finishSimple() {
        mContext?.finishSimple()
    }

    fun finishResult(intent: Intent) {
        mContext?.finishResult(intent)
    }

    fun finishResult() {
        mContext?.finishResult()
    }

    fun startActivity(bundle: Bundle, target: Class<*>) {
        mContext?.startActivity(bundle, target)
    }

    fun startForResult(bundle: Bundle?, requestCode: Int, target: Class<*>) {
        val intent = Intent(mContext, target)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        // The fragment's own startActivityForResult sends the result to this fragment, while the
        // transition is applied on the host.
        startActivityForResult(intent, requestCode)
        mContext?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
    }

    fun dismissLoading() {
        mContext?.dismissLoading()
    }

    /**
     * 显示等待框
     */
    fun showLoading(cancelable: Boolean = true) {
        // recreate is always false here, so an existing dialog is reused.
        mContext?.showLoading(cancelable, false)
    }

    /**
     * 显示消息提示
     */
    fun showToast(res: Int) {
        mContext?.showToast(getString(res))
    }

    fun showToast(message: Any) {
        mContext?.showToast(message)
    }

    /**
     * 请求错误提示
     */
    fun showErrorMsg(code: String, msg: String) {
        // Goes through this class's showToast, which forwards to the activity.
        showToast(msg)
        if ("5000102" == code) {
            // 错误码为该值时，通过EventBus发送通知
            EventBus.getDefault().post(5000103)
        }
    }
}
