/*
 * True only for a non-null CharSequence whose length is above zero.
 */
package com.lormetix.lutils.ktx.common

fun CharSequence?.isNotNullOrEmpty(): Boolean = !(this == null || this.isEmpty())
