package com.lormetix.lutils.ktx.common

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView

/** Spans cover range.first until range.last; an empty range adds none. */
private fun TextView.span(text: CharSequence, range: IntRange, what: Any) {
    this.text = SpannableString(text).apply {
        if (!range.isEmpty()) setSpan(what, range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/** Sets text with the typeface style over range; a value that is no typeface style (the list rows pass Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) is NORMAL, as Typeface.create takes it. */
fun TextView.typeSpan(text: CharSequence, range: IntRange, typefaceStyle: Int) =
    span(text, range, StyleSpan(if (typefaceStyle in Typeface.NORMAL..Typeface.BOLD_ITALIC) typefaceStyle else Typeface.NORMAL))

fun TextView.foregroundColorIntSpan(range: IntRange, foregroundColorInt: Int) = span(text, range, ForegroundColorSpan(foregroundColorInt))

/** sizes in dp. */
fun TextView.sizeSpan(range: IntRange, sizes: Float) = span(text, range, AbsoluteSizeSpan(sizes.toInt(), true))
