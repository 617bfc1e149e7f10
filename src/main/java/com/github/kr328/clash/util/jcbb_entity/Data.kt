/*
 * Groups a list of Code records with a list of integer stats.
 */
package com.github.kr328.clash.util.jcbb_entity

import androidx.annotation.Keep

@Keep
data class Data(
    val codes: List<Code>,
    val stat: List<Int>
)
