/*
 * Groups auth data, a staff flag, a token and a message; only message can be reassigned after
 * construction.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class DataClass(
    val auth_data:String,
    val is_staff:Boolean,
    val token:String,
    var message:String
)
