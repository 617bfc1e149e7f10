/*
 * Coupon record. @Keep keeps the class and its snake_case property names intact through code
 * shrinking, so code that reads them by name still finds them.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class CouponsData(
    val code: String,
    val created_at: Int,
    val ended_at: Int,
    val id: Int,
    val limit_period: Any?,
    val limit_plan_ids: List<String>,
    val limit_use: Int,
    val limit_use_with_user: Int,
    val name: String,
    val show: Int,
    val started_at: Int,
    val type: Int,
    val updated_at: Int,
    val value: Int
)
