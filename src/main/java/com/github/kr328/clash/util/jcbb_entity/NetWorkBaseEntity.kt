/*
 * Pairs a message string with an Errors object of per-field messages.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class NetWorkBaseEntity(
    val message: String,
    val errors: Errors
)
