/*
 * Process-wide holder for a Context. Reading it before LUtilsInit assigns it throws
 * UninitializedPropertyAccessException.
 */
package com.lormetix.lutils

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object LUtilsConfig {
    lateinit var mContext:Context
}
