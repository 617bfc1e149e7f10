/*
 * Immutable record of an integer type, a data string and an optional message.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class PayMentEntity(
    val type: Int,
    val data: String,
    val message: String?
)
