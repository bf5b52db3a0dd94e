package com.brirenia.letshear.dto

import java.io.Serializable

class EQItemDto(var iconResN: Int, var iconResS: Int, var name: String, gains: DoubleArray) :
    Serializable {
    var selected = false
    val gainsDefault: DoubleArray = gains
    // Copies the values into a fresh array of the current length
    var gains: DoubleArray = gains
        set(value) {
            field = DoubleArray(field.size)
            for (i in value.indices) {
                field[i] = value[i]
            }
        }

    init {
        // Reassigning runs the setter, so gains becomes a copy and later edits never touch
        // gainsDefault.
        this.gains = gains
    }

}
