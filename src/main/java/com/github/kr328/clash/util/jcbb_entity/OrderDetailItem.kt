/*
 * Holds one order record with its amounts, status codes, timestamps, nested plan and surplus
 * orders; fields typed Any or nullable accept values whose shape or presence varies.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class OrderDetailItem(
    val actual_commission_balance: Any,
    val balance_amount: Int,
    val callback_no: Any?,
    val commission_balance: Int,
    val commission_status: Int,
    val coupon_id: Any?,
    val created_at: Int,
    val discount_amount: Int,
    val id: Int,
    val invite_user_id: Any?,
    val paid_at: Any?,
    val payment_id: Any?,
    val period: String?,
    val plan: Plan,
    val plan_id: Int,
    val refund_amount: Any?,
    val status: Int,
    val surplus_amount: Int,
    val surplus_order_ids: List<Int>,
    val surplus_orders: List<SurplusOrder>,
    val total_amount: Int,
    val trade_no: String?,
    val try_out_plan_id: Int,
    val type: Int,
    val updated_at: Long,
    val user_id: Int
)
