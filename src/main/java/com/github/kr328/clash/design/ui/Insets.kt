package com.github.kr328.clash.design.ui

/** Insets by reading order: start and end follow the layout direction. */
data class Insets(@JvmField val start: Int, @JvmField val top: Int, @JvmField val end: Int, @JvmField val bottom: Int)
