package com.library.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * 支持下拉刷新和上拉加载的刷新布局，基于SwipeRefreshLayout。
 * 下拉由SwipeRefreshLayout处理；在列表已到底部时向上滑动松手触发上拉加载。
 */
class RefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SwipeRefreshLayout(context, attrs) {

    interface OnRefreshListener {
        /**
         * 下拉刷新
         */
        fun onPullDownToRefresh()

        /**
         * 上拉加载
         */
        fun onPullUpToRefresh()
    }

    private var mListener: OnRefreshListener? = null

    // 首页数据回来前只允许下拉
    private var mDirection = RefreshLayoutDirection.TOP

    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var mDownY = 0f

    init {
        super.setOnRefreshListener { mListener?.onPullDownToRefresh() }
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        mListener = listener
    }

    fun setDirection(direction: RefreshLayoutDirection) {
        mDirection = direction
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> mDownY = ev.y
            MotionEvent.ACTION_UP -> {
                if (mDirection != RefreshLayoutDirection.TOP && !isRefreshing
                        && mDownY - ev.y > mTouchSlop && !canChildScrollDown()) {
                    isRefreshing = true
                    mListener?.onPullUpToRefresh()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 列表是否还能继续向下滚动（未到底部）。刷新圆圈本身不能滚动，不影响结果
     */
    private fun canChildScrollDown(): Boolean {
        for (i in 0 until childCount) {
            if (getChildAt(i).canScrollVertically(1)) {
                return true
            }
        }
        return false
    }
}
