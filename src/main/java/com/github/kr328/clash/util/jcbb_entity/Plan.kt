/*
 * Holds one plan as fixed values: its prices for each billing period, its traffic allowance,
 * display flags, sort order and timestamps.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class Plan(
    val content: String,
    val created_at: Int,
    val group_id: Int,
    val half_year_price: Any,
    val id: Int,
    val month_price: Int,
    val name: String,
    val onetime_price: Any,
    val quarter_price: Int,
    val renew: Int,
    val reset_price: Any,
    val reset_traffic_method: Any,
    val show: Int,
    val sort: Int,
    val three_year_price: Int,
    val transfer_enable: Int,
    val two_year_price: Int,
    val updated_at: Int,
    val year_price: Int
)
