package com.brirenia.letshear.dto

import java.io.Serializable

/**
 *  @Description:  自定义音效数据，以JSON数组缓存
 */
class EffectDataDto : Serializable {
    /**
     * Gains joined with commas, e.g. "1.0,-2.5".
     */
    var data: String? = null
    var name: String? = null
}
