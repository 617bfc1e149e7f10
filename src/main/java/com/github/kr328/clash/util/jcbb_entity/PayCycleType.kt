/*
 * Maps each billing cycle to the price key string for that period.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
enum class PayCycleType {
    MONTH {
        override fun period() = "month_price"
    },
    QUARTER {
        override fun period() = "quarter_price"
    },
    YEAR {
        override fun period() = "year_price"
    };

    /**
     * Every constant must override this.
     */
    abstract fun period(): String
}
