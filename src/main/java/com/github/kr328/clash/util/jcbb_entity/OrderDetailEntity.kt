/*
 * Wraps a single OrderDetailItem under a data field.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class OrderDetailEntity(
    val  data: OrderDetailItem
)
