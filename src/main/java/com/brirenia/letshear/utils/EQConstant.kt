/*
 * Holds ten-value gain presets, one double per slot. Most presets are positive. The bass reducer
 * is the bass booster negated.
 */
package com.brirenia.letshear.utils

class EQConstant {
    /**
     * Each array is created once. val fixes only the reference, so a write into an element is seen
     * by every reader.
     */
    companion object{
        //默认 给0值
        val GAIN_FLAT = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)

        //Acoustic 原音
        val GAIN_ACOUSTIC = doubleArrayOf(5.0, 4.9, 4.0, 1.0, 2.2, 1.8, 3.5, 4.1, 3.5, 2.2)

        //Bass_Booster 浑厚
        val GAIN_BASS_BOOSTER = doubleArrayOf(5.5, 4.2, 3.5, 2.5,1.2, 0.0, 0.0, 0.0, 0.0, 0.0)


        //Bass_Reducer 清透
        val GAIN_BASS_REDUCER = doubleArrayOf(-5.5, -4.2, -3.5, -2.5,-1.2, 0.0, 0.0, 0.0, 0.0, 0.0)


        //Classical 古典
        val GAIN_CLASSICAL = doubleArrayOf(4.8, 3.8, 3.0, 2.5, -1.5, -1.5, 0.0, 2.2, 3.2, 3.8)

        //Hip_hop 嘻哈
        val GAIN_HIP_HOP = doubleArrayOf(5.0, 4.2, 1.5, 3.0, -1.0, -1.0, 1.5, 0.5, 2.0, 3.0)

        //Jazz
        val GAIN_JAZZ = doubleArrayOf(4.0, 3.0, 1.5, 2.2,-1.5, -1.5, 0.0, 1.5, 3.0, 3.8)

        //Rock 摇滚
        val GAIN_ROCK = doubleArrayOf(5.0, 4.0, 3.0, 1.5,-0.5, -1.0, 0.5, 2.5, 3.5, 4.5)

        /**
         * Starts all zeros like GAIN_FLAT but is a separate array, so editing it leaves GAIN_FLAT
         * unchanged.
         */
        val GAIN_CUSTOMIZED = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)


    }


}
