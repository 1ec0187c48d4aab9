// Stand-in for the host IDE's word index: the identifiers of a file's text.
package com.intellij.psi.impl.cache.impl.id

import com.intellij.util.indexing.ID

data class IdIndexEntry(val word: String, val caseSensitive: Boolean)

object IdIndex {
  @JvmField
  val NAME: ID<IdIndexEntry, Int> = ID("IdIndex") { text ->
    Regex("[A-Za-z_$][\\w$]*").findAll(text).map { IdIndexEntry(it.value, true) }.toSet()
  }
}
