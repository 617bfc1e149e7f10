/*
 * Wraps a CouponsData payload with a nullable message; @Keep preserves it through code shrinking.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class STCouponsEntity(
        val data: CouponsData,
        val message: String?
)
