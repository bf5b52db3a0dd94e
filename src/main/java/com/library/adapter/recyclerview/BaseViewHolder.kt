/*
 * Base holder that routes clicks on its row and on registered child views to listeners. Row click
 * and long-press handlers are set once in init and read the listener fields only when a click
 * happens, while child clicks go through the adapter given to setAdapter. getView caches child
 * lookups by id in a SparseArray, so repeated calls skip findViewById.
 */
package com.library.adapter.recyclerview

import android.content.Context
import android.util.SparseArray
import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var mData: List<T>
    lateinit var mContext: Context
    var itemClickListener: OnItemClickListener? = null
    var itemLongClickListener: OnItemLongClickListener? = null
    private val clickPosition: Int
        get() = this.layoutPosition
    private val views: SparseArray<View> = SparseArray()
    private val childClickViewIds: MutableSet<Int> = LinkedHashSet()
    private var madapter: BaseRecyclerAdapter<T>? = null

    init {
        itemView.setOnClickListener { v ->
            itemClickListener?.onItemClick(v, layoutPosition)
        }
        itemView.setOnLongClickListener { v ->
            itemLongClickListener?.onItemLongClick(v, layoutPosition)
            // Returning true consumes the long press, so no plain click follows it.
            true
        }
    }

    abstract fun build(itemObject: T, position: Int)

    open fun addOnClickListener(vararg viewIds: Int): BaseViewHolder<T> {
        for (childClickViewId in viewIds) {
            childClickViewIds.add(childClickViewId)
            val view = getView<View>(childClickViewId)
            if (view != null) {
                if (!view.isClickable) {
                    view.isClickable = true
                }
                // The position is read when the click happens, not when the listener is attached,
                // so it follows the row after moves.
                view.setOnClickListener {
                    // If setAdapter was never called, or no child listener is set, the click does
                    // nothing.
                    if (madapter?.getOnItemChildClickListener() != null)
                        madapter?.getOnItemChildClickListener()?.onItemChildClick(madapter!!, it, clickPosition)
                }
            }
        }
        return this
    }

    fun setAdapter(adapter: BaseRecyclerAdapter<T>): BaseViewHolder<T> {
        madapter = adapter
        return this
    }

    open fun <T : View?> getView(viewId: Int): T? {
        var view = views[viewId]
        if (view == null) {
            view = itemView.findViewById(viewId)
            views.put(viewId, view)
        }
        return view as T?
    }
}
