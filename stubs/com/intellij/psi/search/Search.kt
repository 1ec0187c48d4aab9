// Stand-in for the host IDE's search scopes and word search: project files walked on disk, filtered by scope.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor
import java.io.File

abstract class SearchScope

abstract class GlobalSearchScope(val project: Project?) : SearchScope() {
  abstract operator fun contains(file: VirtualFile): Boolean

  /**
   * Only files under the project's base directory are walked, so even allScope yields no library
   * or JDK files here, unlike IntelliJ's allScope.
   */
  open fun files(): Sequence<VirtualFile> = project?.basePath?.let { base ->
    File(base).walkTopDown().onEnter { it.path == base || !(it.name.startsWith(".") || it.name == "build") }
      .filter { it.isFile }.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }.filter { contains(it) }
  } ?: emptySequence()

  fun intersectWith(scope: GlobalSearchScope): GlobalSearchScope {
    val outer = this
    return object : GlobalSearchScope(project) {
      override fun contains(file: VirtualFile) = file in outer && file in scope
      override fun files() = outer.files().filter { it in scope }
    }
  }

  private class Of(project: Project?, val test: (VirtualFile) -> Boolean) : GlobalSearchScope(project) {
    override fun contains(file: VirtualFile) = test(file)
  }

  companion object {
    private fun under(project: Project, file: VirtualFile) = project.basePath?.let { file.path.startsWith("$it/") } == true

    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = Of(project) { true }

    @JvmStatic
    fun projectScope(project: Project): GlobalSearchScope = Of(project) { under(project, it) }

    /**
     * Files of other modules are left out here even when this module depends on them, while
     * IntelliJ's scope of the same name includes them.
     */
    @JvmStatic
    fun moduleWithDependenciesAndLibrariesScope(module: Module): GlobalSearchScope = Of(module.project) {
      ModuleUtilCore.findModuleForFile(it, module.project).let { m -> m == null || m == module }
    }

    @JvmStatic
    fun filesScope(project: Project, files: Collection<VirtualFile>): GlobalSearchScope {
      val set = files.toSet()
      return object : GlobalSearchScope(project) {
        override fun contains(file: VirtualFile) = file in set
        override fun files() = set.asSequence()
      }
    }
  }
}

object UsageSearchContext {
  const val IN_CODE: Short = 1
}

fun interface PsiElementProcessor<T> {
  fun execute(element: T): Boolean
}

class PsiSearchHelper(private val project: Project) {
  fun processAllFilesWithWordInLiterals(word: String, scope: GlobalSearchScope, processor: Processor<in PsiFile>): Boolean {
    val literal = Regex("\"[^\"\\n]*\\b${Regex.escape(word)}\\b[^\"\\n]*\"")
    for (f in scope.files()) {
      val psi = PsiManager.getInstance(project).findFile(f) ?: continue
      if (literal.containsMatchIn(psi.text) && !processor.process(psi)) return false
    }
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiSearchHelper = project.getService(PsiSearchHelper::class.java)
  }
}
