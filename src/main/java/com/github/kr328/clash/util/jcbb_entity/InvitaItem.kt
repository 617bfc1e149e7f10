/*
 * Describes one invitation item with amounts, a trade number and a Long timestamp.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class InvitaItem(
    val created_at: Long,
    val get_amount: Int,
    val id: Int,
    val order_amount: Int,
    val trade_no: String
)
