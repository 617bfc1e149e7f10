/*
 * Wraps a list of InvitaItem records under a data field.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class InviteDetailEntity(
    val  data : List<InvitaItem>
)
