/*
 * Supplies a default message and an empty image name for an empty-state display.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class NodateEntity(
    val message: String = "暂无数据",
    val imageName: String = ""
)
