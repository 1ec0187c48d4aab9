// Stand-in for the host IDE's word cache: the files in scope whose text holds the word as a whole identifier.
package com.intellij.psi.impl.cache

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope

class CacheManager(private val project: Project) {
  fun getFilesWithWord(word: String, occurenceMask: Short, scope: GlobalSearchScope, caseSensitively: Boolean): Array<PsiFile> {
    val regex = Regex("(?<![\\w$])${Regex.escape(word)}(?![\\w$])", if (caseSensitively) emptySet() else setOf(RegexOption.IGNORE_CASE))
    val manager = PsiManager.getInstance(project)
    return scope.files().mapNotNull { manager.findFile(it) }.filter { regex.containsMatchIn(it.text) }.toList().toTypedArray()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CacheManager = project.getService(CacheManager::class.java)
  }
}
