/*
 * Gives out each name once, starting from the reserved ones; a taken name gets _n, with n counting
 * up past its captured trailing number or from 2.
 */
package com.android.tools.ndk.jni.utils

class NameGenerator(vararg reserved: String) {
  private val used = reserved.toMutableSet()

  fun generateUniqueName(base: String): String {
    if (used.add(base)) return base
    val match = END_WITH_NUMBER_PATTERN.matchEntire(base)
    val stem = match?.groupValues?.get(1) ?: base
    var n = match?.groupValues?.get(2)?.toInt() ?: 1
    do n++ while (!used.add("${stem}_$n"))
    return "${stem}_$n"
  }
}
