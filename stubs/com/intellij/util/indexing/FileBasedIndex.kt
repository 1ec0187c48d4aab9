// Stand-in for the host IDE's file index: keys are computed from the text of the scope's files on demand.
package com.intellij.util.indexing

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

class ID<K, V>(val name: String, val indexer: ((CharSequence) -> Collection<K>)? = null) {
  override fun toString() = name
}

class FileBasedIndex private constructor() {
  fun <K, V> getContainingFiles(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): Collection<VirtualFile> {
    val indexer = indexId.indexer ?: return emptyList()
    return filter.files().filter { !it.isDirectory && dataKey in indexer(String(it.contentsToByteArray())) }.toList()
  }

  companion object {
    private val instance = FileBasedIndex()
    @JvmStatic fun getInstance() = instance
  }
}
