/*
 * Holds one payment option; every field has a default, so it can be built with no arguments.
 */
package com.belvetec.jcbb.service.Entity

import androidx.annotation.Keep

@Keep
data class PayItem(
        val icon:Any="",
        var id:Int=1,
        val name:String="",
        var payment:String="1",
        var trade_no:String=""
)
