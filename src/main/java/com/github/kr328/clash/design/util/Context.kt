package com.github.kr328.clash.design.util

import android.content.Context

fun Context.getPixels(resId: Int): Int = resources.getDimensionPixelSize(resId)
