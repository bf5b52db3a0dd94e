/*
 * Binds a list to BaseViewHolder rows, passing only the row click listener; subclasses create the
 * holders, and each item goes to build without a null check.
 */
package com.library.adapter.recyclerview

import androidx.recyclerview.widget.RecyclerView

abstract class MutiRecyclerAdapter <T>(protected var mData: List<T>):RecyclerView.Adapter<BaseViewHolder<T>>() {
    var itemClickListener: OnItemClickListener? = null
    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        holder.itemClickListener = itemClickListener
        holder.build(mData[position], position)
    }

    override fun getItemCount(): Int {
        return mData.size
    }
}
