/*
 * Holds one selectable priced item with its price fields and selection flag; every field has a
 * default, and plan_id falls back to goodsID when not given.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class PayMethodEntity(
        val title:String="",
        val goodsID:String="",
        var isSelect: Boolean = false,
        var price:Int=0,
        var discountPrice:Int=0,
        var combinedPrice:Int=0,
        var coupon_code:String="",
        var plan_id:String=goodsID,
        var cycle:String="",
        var period:String=""
)
