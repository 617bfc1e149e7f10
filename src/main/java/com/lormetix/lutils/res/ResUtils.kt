/*
 * Appends any value to an Appendable, and resolves color resources through the shared LUtilsConfig
 * context.
 */
package com.lormetix.lutils.res

import androidx.core.content.ContextCompat

import com.lormetix.lutils.LUtilsConfig

inline fun <T> Appendable.appendElement(element: T, noinline transform: ((T) -> CharSequence)?) {
    // A transform, when given, wins. Otherwise CharSequence and Char values are appended directly
    // (a null becomes "null"), and anything else goes through toString.
    when {
        transform != null -> append(transform(element))
        element is CharSequence? -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}


fun getColor(id:Int):Int{
    // Needs LUtilsInit to have run first, otherwise reading mContext throws.
    return ContextCompat.getColor(LUtilsConfig.mContext,id)
}
