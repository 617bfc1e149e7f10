/*
 * Wraps a list of ShopClass items under one immutable data property.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class ShopListEntity(
    val `data`: List<ShopClass>)
