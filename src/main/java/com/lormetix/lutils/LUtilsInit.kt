/*
 * App Startup initializer that stores the context for LUtilsConfig and initializes MMKV, so later
 * code can use both.
 */
package com.lormetix.lutils

import android.content.Context

import androidx.startup.Initializer

import com.tencent.mmkv.MMKV

class LUtilsInit: Initializer<Unit> {
    override fun create(context: Context) {
        LUtilsConfig.mContext = context
        MMKV.initialize(context)
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        // Returns an empty list, so no other initializer has to run first.
        return mutableListOf()
    }
}
