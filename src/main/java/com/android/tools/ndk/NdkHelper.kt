/*
 * Decides whether a project has C/C++ code by walking its base directory for files with a C or C++
 * source or header extension, compared in lower case.
 */
package com.android.tools.ndk

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object NdkHelper {
  @JvmStatic
  fun isNdkProject(project: Project): Boolean = project.projectFiles { it.extension?.lowercase() in NATIVE_EXTENSIONS }.isNotEmpty()

  private val NATIVE_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx")
}

internal fun Project.projectFiles(accept: (VirtualFile) -> Boolean): List<VirtualFile> {
  val out = mutableListOf<VirtualFile>()
  // Depth-first walk: directories whose name starts with a dot and directories named build are
  // skipped entirely.
  fun walk(file: VirtualFile) {
    if (!file.isDirectory) { if (accept(file)) out += file }
    else if (!file.name.startsWith(".") && file.name != "build") file.children.forEach(::walk)
  }
  // With no base directory the result is an empty list.
  baseDir?.let(::walk)
  return out
}
