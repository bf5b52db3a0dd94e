/*
 * Builds a list screen by wiring a RecyclerView to a pull-to-refresh layout, while subclasses
 * supply the adapter, the first data request and page loading. init looks up the views, installs
 * the refresh listener, configures the list and then triggers the first request. Pulling down
 * resets mPageNumber to 1 and pulling up advances it before loadPageData runs. onLoad takes the
 * size of a loaded page, ends any refresh spinner and decides whether pulling up stays enabled.
 */
package com.library.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.library.R
import com.library.widget.recyclerview.Divider
import com.library.widget.refreshlayout.RefreshLayout
import com.library.widget.refreshlayout.RefreshLayoutDirection

abstract class BaseListActivity : BaseActivity() {

    protected lateinit var mListView: RecyclerView
    protected var mLlRoot: LinearLayout? = null

    var mRefreshLayout: RefreshLayout? = null

    /**
     * Page counter shared by both refresh directions; it starts at 1 and resets to 1 on pull-down.
     */
    protected var mPageNumber: Int = 1

    override fun getViewId() = R.layout.activity_base_list

    override fun init(savedInstanceState: Bundle?) {

        mListView = findViewById<RecyclerView>(R.id.list)
        mRefreshLayout = findViewById<RefreshLayout>(R.id.ref_layout)
        mLlRoot = findViewById<LinearLayout>(R.id.ll_root)

        mRefreshLayout!!.setColorSchemeResources(R.color.main_color)
        mRefreshLayout!!.setOnRefreshListener(object : RefreshLayout.OnRefreshListener {

            override fun onPullDownToRefresh() {
                mPageNumber = 1
                loadPageData(mPageNumber)
            }

            override fun onPullUpToRefresh() {
                ++mPageNumber
                loadPageData(mPageNumber)
            }
        })

        mListView = findViewById(R.id.list)
        mListView.layoutManager = LinearLayoutManager(mContext)
        mListView.setHasFixedSize(true)
        mListView.adapter = getAdapter()
        if (isAddItemDecoration()) {
            mListView.addItemDecoration(Divider(mContext))
        }

        // Runs last, so the adapter and refresh listener are already in place when the first data
        // arrives.
        getDataRequest()
    }

    /**
     * 设置背景色
     */
    protected fun setBackgroundColor(res: Int) {
        mLlRoot?.setBackgroundResource(res)
    }

    /**
     * 获取Adapter
     * @return 必须初始化好的Adapter
     */
    abstract fun getAdapter(): RecyclerView.Adapter<*>

    /**
     * 刷新加载数据
     * @param page 第几页
     */
    abstract fun loadPageData(page: Int)

    /**
     * 是否添加分割线
     * @return true - 是   false - 否
     */
    open fun isAddItemDecoration(): Boolean {
        return false
    }

    /**
     * 页面第一次加载请求数据
     */
    abstract fun getDataRequest()

    fun onLoad(size: Int) {
        // Returns quietly when the refresh layout was not found.
        if (mRefreshLayout == null) {
            return
        }

        if (mRefreshLayout!!.isRefreshing()) {
            //结束刷新状态
            mRefreshLayout!!.setRefreshing(false)
        }

        // Fewer than 10 items means no further page is expected; for example, size 7 leaves only
        // pull-down, while size 10 keeps pull-up enabled.
        if (size < 10) {
            mRefreshLayout!!.setDirection(RefreshLayoutDirection.TOP)

        } else {
            mRefreshLayout!!.setDirection(RefreshLayoutDirection.BOTH)
        }
    }
}
