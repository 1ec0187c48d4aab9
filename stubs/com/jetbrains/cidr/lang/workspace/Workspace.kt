// Stand-in for the host IDE's C/C++ workspace: one configuration holding the project's C/C++ sources.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

enum class OCLanguageKind(val isCpp: Boolean) { C(false), CPP(true) }

object OCLanguageKindCalculator {
  private val CPP_EXTENSIONS = setOf("cc", "cpp", "cxx", "c++", "hh", "hpp", "hxx")

  @JvmStatic
  fun calculateLanguageKindFast(file: PsiFile): OCLanguageKind = kindOf(file.name)

  internal fun kindOf(fileName: String) =
    if (fileName.substringAfterLast('.', "").lowercase() in CPP_EXTENSIONS) OCLanguageKind.CPP else OCLanguageKind.C
}

class OCCompilerSettings(val languageKind: OCLanguageKind)

class OCResolveConfiguration(val sources: Collection<VirtualFile>) {
  val allCompilerSettings: List<OCCompilerSettings>
    get() = sources.map { OCLanguageKindCalculator.kindOf(it.name) }.distinct().map(::OCCompilerSettings)
}

class OCWorkspace(private val project: Project) {
  /**
   * Configurations here come from walking the project's base folder for C and C++ source files,
   * skipping dot-prefixed and build folders, and there is at most one; the real workspace takes
   * them from the project's build model.
   */
  val configurations: List<OCResolveConfiguration>
    get() = files(SOURCE_EXTENSIONS).let { if (it.isEmpty()) emptyList() else listOf(OCResolveConfiguration(it)) }

  internal fun files(extensions: Set<String>): List<VirtualFile> {
    val found = mutableListOf<VirtualFile>()
    fun walk(file: VirtualFile) {
      if (!file.isDirectory) { if (file.extension?.lowercase() in extensions) found += file }
      else if (!file.name.startsWith(".") && file.name != "build") file.children.forEach(::walk)
    }
    project.baseDir?.let(::walk)
    return found
  }

  companion object {
    private val SOURCE_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++")

    @JvmStatic
    fun getInstance(project: Project): OCWorkspace = project.getService(OCWorkspace::class.java)
  }
}
