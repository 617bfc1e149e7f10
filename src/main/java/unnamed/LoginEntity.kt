/*
 * Wraps one DataClass under a data property; @Keep stops shrinking tools removing or renaming it.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class LoginEntity(val data: DataClass)
