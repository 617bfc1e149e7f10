/*
 * Describes one code record with counters, a status and integer timestamps.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class Code(
    val code: String,
    val created_at: Int,
    val id: Int,
    val pv: Int,
    val status: Int,
    val updated_at: Int,
    val user_id: Int
)
