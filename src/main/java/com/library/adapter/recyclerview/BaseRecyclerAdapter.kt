/*
 * Supplies a RecyclerView with one layout per item: onCreateViewHolder inflates the resource, asks
 * the subclass's holder() for a BaseViewHolder, and hands it the context, the list and this
 * adapter. onBindViewHolder then copies the click listeners and calls build for each non-null
 * item, while child-view clicks reach mOnItemChildClickListener through the adapter reference each
 * holder keeps.
 */
package com.library.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * resource is the one layout id inflated for every view type; viewType only reaches holder().
 */
abstract class BaseRecyclerAdapter<T>(var mData: List<T>, private val resource: Int) : RecyclerView.Adapter<BaseViewHolder<T>>() {
    protected lateinit var mContext:Context
    var itemClickListener: OnItemClickListener? = null
    var itemLongClickListener: OnItemLongClickListener? = null

    var mOnItemChildClickListener:OnItemChildClickListener<T>? = null

    interface OnItemChildClickListener<T> {
        fun onItemChildClick(adapter: BaseRecyclerAdapter<T>, view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context).inflate(resource, parent, false)
        val holder = holder(view, viewType)
        holder.mContext = mContext
        holder.mData = mData
        holder.setAdapter(this)
        return holder
    }

    abstract fun holder(view: View, viewType: Int): BaseViewHolder<T>

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        // Listeners are copied on each bind, so a listener set later applies only to rows bound
        // afterwards.
        holder.itemClickListener = itemClickListener
        holder.itemLongClickListener = itemLongClickListener
        mData[position]?.let { holder.build(it, position) }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun getOnItemChildClickListener():OnItemChildClickListener<T>?{
        return mOnItemChildClickListener
    }

}
