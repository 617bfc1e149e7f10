/*
 * Response to an order cancellation: a type code, a boolean result and an optional message.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class CancelOrderEntity(
    val type: Int,
    val data: Boolean,
    val message: String?
)
