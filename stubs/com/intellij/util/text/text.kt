// Stand-in for the host IDE's text helpers: version comparison and English ordinals.
package com.intellij.util.text

object VersionComparatorUtil {
  private val ranks = mapOf(
    "snapshot" to -6, "dev" to -5, "alpha" to -4, "a" to -4, "beta" to -3, "b" to -3, "m" to -2, "milestone" to -2, "eap" to -2,
    "rc" to -1, "cr" to -1, "pre" to -1, "preview" to -1, "release" to 0, "final" to 0, "ga" to 0,
  )

  private fun tokens(v: String) = Regex("\\d+|[a-zA-Z]+").findAll(v.lowercase()).map { it.value }.toList()

  private fun rank(word: String) = ranks[word] ?: -1

  @JvmStatic fun compare(v1: String?, v2: String?): Int {
    val a = tokens(v1.orEmpty())
    val b = tokens(v2.orEmpty())
    for (i in 0 until maxOf(a.size, b.size)) {
      val x = a.getOrNull(i)
      val y = b.getOrNull(i)
      val c = when {
        x == null -> if (y!![0].isDigit()) -1 else -rank(y).coerceIn(-1, 1)
        y == null -> if (x[0].isDigit()) 1 else rank(x).coerceIn(-1, 1)
        x[0].isDigit() && y[0].isDigit() -> x.toBigInteger().compareTo(y.toBigInteger())
        x[0].isDigit() -> 1
        y[0].isDigit() -> -1
        else -> rank(x).compareTo(rank(y)).takeIf { it != 0 } ?: x.compareTo(y)
      }
      if (c != 0) return c.coerceIn(-1, 1)
    }
    return 0
  }
}

object OrdinalFormat {
  @JvmStatic fun formatEnglish(num: Long): String {
    val mod100 = Math.abs(num % 100)
    val suffix = if (mod100 in 11..13) "th" else when (Math.abs(num % 10)) { 1L -> "st"; 2L -> "nd"; 3L -> "rd"; else -> "th" }
    return "$num$suffix"
  }
}
