package com.library.widget.refreshlayout

/**
 * 刷新方向：TOP 只能下拉，BOTH 都可以
 */
enum class RefreshLayoutDirection {
    TOP, BOTH
}
