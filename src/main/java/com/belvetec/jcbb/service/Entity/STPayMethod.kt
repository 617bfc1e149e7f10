/*
 * Wraps a list of PayItem options together with a non-null message string.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class STPayMethod(
    val data: List<PayItem>,
    val message: String
)
