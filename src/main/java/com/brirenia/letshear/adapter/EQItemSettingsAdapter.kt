/*
 * Binds a list of EQ presets into recycler rows and treats the last row specially as the custom EQ
 * entry. Each row swaps its icon, text color, corner badge and shadow according to its selected
 * flag. When the list has more than one item, the last row shows an add icon instead of its normal
 * content until cached effect data exists, and it always shows an edit icon; every other row hides
 * both. Only the last position gets a click listener on its layout.
 */
package com.brirenia.letshear.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brirenia.letshear.R
import com.brirenia.letshear.dto.EQItemDto
import com.brirenia.letshear.dto.EffectRespDto
import com.brirenia.letshear.utils.Constant
import com.brirenia.letshear.widget.ShadowContainer
import com.library.adapter.recyclerview.BaseRecyclerAdapter
import com.library.adapter.recyclerview.BaseViewHolder
import com.library.utils.CacheUtil

class EQItemSettingsAdapter(data: MutableList<EQItemDto>) :
    BaseRecyclerAdapter<EQItemDto>(data, R.layout.item_eq_settings) {
    override fun holder(view: View, viewType: Int): BaseViewHolder<EQItemDto> {
        return ViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<EQItemDto>, position: Int) {
        super.onBindViewHolder(holder, position)
        //自定义布局 进行跳转页面
        if (position == mData.size - 1) {
            holder.addOnClickListener(R.id.cl_eq_settings)
        }

    }

    class ViewHolder(itemView: View, val adapter: EQItemSettingsAdapter) :
        BaseViewHolder<EQItemDto>(itemView) {
        override fun build(itemObject: EQItemDto, position: Int) {

            // Both branches set all three views, so a recycled row never keeps the look of the
            // item it showed before.
            if (itemObject.selected) {
                itemView.findViewById<ImageView>(R.id.iv_eq_settings_content)
                    .setImageResource(itemObject.iconResS)
                itemView.findViewById<TextView>(R.id.tv_eq_settings_content)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.color_F82B00))
                itemView.findViewById<ImageView>(R.id.iv_eq_settings_s_corner)
                    .visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.iv_eq_settings_content)
                    .setImageResource(itemObject.iconResN)
                itemView.findViewById<TextView>(R.id.tv_eq_settings_content)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.white))
                itemView.findViewById<ImageView>(R.id.iv_eq_settings_s_corner)
                    .visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tv_eq_settings_content).text =
                itemObject.name

            //自定义EQ数据
            val effectRespDto = CacheUtil.get(Constant.CACHE_KEY_EFFECT_DATA) as EffectRespDto?
            if (mData.size > 1 && position == mData.size - 1){
                // Here the list has at least two items and this is the last row; a null cache
                // means no custom data yet, so the normal content is hidden and the shadow is off
                // whatever the selection.
                if(effectRespDto == null){
                    itemView.findViewById<RelativeLayout>(R.id.rl_eq_settings_normal).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.iv_eq_settings_add).visibility = View.VISIBLE
                    //背景阴影
                    itemView.findViewById<ShadowContainer>(R.id.sc_eq_settings_bottom_bg).setDrawShadow(false)
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.rl_eq_settings_normal).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.iv_eq_settings_add).visibility = View.GONE
                    //背景阴影
                    itemView.findViewById<ShadowContainer>(R.id.sc_eq_settings_bottom_bg).setDrawShadow(itemObject.selected)
                }
                itemView.findViewById<ImageView>(R.id.iv_eq_settings_custom_edit).visibility = View.VISIBLE
            }else {
                // Resets the custom-only views, which a recycled row may still show from having
                // been the last position.
                itemView.findViewById<RelativeLayout>(R.id.rl_eq_settings_normal).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.iv_eq_settings_add).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.iv_eq_settings_custom_edit).visibility = View.GONE
                //背景阴影
                itemView.findViewById<ShadowContainer>(R.id.sc_eq_settings_bottom_bg).setDrawShadow(itemObject.selected)
            }

        }


    }

}
