/*
 * Holds one order as fixed values: its amounts and balances, commission state, payment and coupon
 * ids, linked surplus order ids and timestamps.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class SurplusOrder(
    val actual_commission_balance: Any,
    val balance_amount: Int,
    val callback_no: String,
    val commission_balance: Int,
    val commission_status: Int,
    val coupon_id: Any,
    val created_at: Int,
    val discount_amount: Any,
    val id: Int,
    val invite_user_id: Any,
    val paid_at: Int,
    val payment_id: Any,
    val period: String,
    val plan_id: Int,
    val refund_amount: Any,
    val status: Int,
    val surplus_amount: Int,
    val surplus_order_ids: List<Any>,
    val total_amount: Int,
    val trade_no: String,
    val type: Int,
    val updated_at: Int,
    val user_id: Int
)
