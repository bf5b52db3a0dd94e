/*
 * Callback receiving the clicked item view and its layout position.
 */
package com.library.adapter.recyclerview

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View,position: Int)
}
