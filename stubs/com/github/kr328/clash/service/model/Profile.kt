// Stand-in for the VPN core's profile model.
package com.github.kr328.clash.service.model

import java.util.UUID

data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val interval: Long,
    val active: Boolean,
    val imported: Boolean
) {
    enum class Type { File, Url, External }
}
