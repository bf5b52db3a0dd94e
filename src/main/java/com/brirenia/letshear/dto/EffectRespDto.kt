package com.brirenia.letshear.dto

/**
 *  @Description:  音效配置返回
 */

data class EffectRespDto(
    /**
     * dataJson : string
     * mac : string
     */
    var dataJson: String?,
    var mac: String?
)
