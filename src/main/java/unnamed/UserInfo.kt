/*
 * Carries a user's account data with its embedded plan; message and balance are the only mutable
 * fields.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class UserInfo(
    val d: Long,
    val email: String,
    val expired_at: Long,
    val plan: PlanInfo,
    val plan_id: Int,
    val reset_day: Int,
    val subscribe_url: String,
    val token: String,
    val transfer_enable: Long,
    val u: Long,
var    message: String,
var    balance: String,

)
