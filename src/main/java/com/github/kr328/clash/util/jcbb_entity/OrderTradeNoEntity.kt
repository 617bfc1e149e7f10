/*
 * Wraps a single trade number string under a data property.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class OrderTradeNoEntity(
    val data: String
)
