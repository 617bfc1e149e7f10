/*
 * Wraps one UserInfo under a single data field.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class UserInfoEntity(
    val data: UserInfo
)
