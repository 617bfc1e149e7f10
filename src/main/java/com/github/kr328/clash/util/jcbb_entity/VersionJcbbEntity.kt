/*
 * Wraps a single VersionsInfo value under the property data.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class VersionJcbbEntity(
    val data: VersionsInfo
)
