/*
 * Callback receiving the long-pressed item view and its layout position.
 */
package com.library.adapter.recyclerview

import android.view.View

interface OnItemLongClickListener {
    fun onItemLongClick(view: View, position: Int)
}
