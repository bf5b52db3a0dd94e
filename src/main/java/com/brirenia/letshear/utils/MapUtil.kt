package com.brirenia.letshear.utils

class MapUtil {
    companion object {
        /**
         * Rounds each element to one decimal into a new array of the same length. Math.round
         * rounds halves up and never gives -0.0, so e.g. -0.04 becomes 0.0 and compares equal to
         * the presets' zeros.
         */
        fun roundingCollectionEle(values: DoubleArray?): DoubleArray? {
            if (values == null) {
                return null
            }
            val result = DoubleArray(values.size)
            for (i in values.indices) {
                result[i] = Math.round(values[i] * 10) / 10.0
            }
            return result
        }
    }
}
