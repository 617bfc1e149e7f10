/*
 * Holds one plan record. Some prices are Int and others Any, so their shape is left open; @Keep
 * stops shrinkers from removing or renaming it.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class PlanInfo(
    val content: String,
    val created_at: Int,
    val group_id: Int,
    val half_year_price: Any,
    val id: Int,
    val month_price: Int,
    val name: String,
    val onetime_price: Any,
    val quarter_price: Any,
    val renew: Int,
    val reset_price: Any,
    val reset_traffic_method: Any,
    val show: Int,
    val sort: Int,
    val three_year_price: Any,
    val transfer_enable: Int,
    val two_year_price: Any,
    val updated_at: Int,
    val year_price: Any
)
