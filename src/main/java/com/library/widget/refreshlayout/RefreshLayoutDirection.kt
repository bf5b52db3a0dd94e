package com.library.widget.refreshlayout

/**
 * 刷新方向：TOP 只能下拉，BOTTOM 只能上拉，BOTH 都可以
 */
enum class RefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
