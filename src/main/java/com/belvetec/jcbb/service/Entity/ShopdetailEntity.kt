/*
 * Wraps a single GoodsData value under one immutable data property.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class ShopdetailEntity(
    val data: GoodsData)
