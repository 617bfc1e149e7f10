/*
 * Holds a response whose nullable data field carries a Data payload.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class InviteInfoEntity(
    val data: Data?
)
