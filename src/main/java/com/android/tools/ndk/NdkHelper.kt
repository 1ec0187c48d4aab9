package com.android.tools.ndk

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCWorkspace

object NdkHelper {
  @JvmStatic
  fun isNdkProject(project: Project): Boolean = OCWorkspace.getInstance(project).configurations.any { it.sources.isNotEmpty() }
}

internal fun Project.projectFiles(accept: (VirtualFile) -> Boolean): List<VirtualFile> {
  val out = mutableListOf<VirtualFile>()
  fun walk(file: VirtualFile) {
    if (!file.isDirectory) { if (accept(file)) out += file }
    else if (!file.name.startsWith(".") && file.name != "build") file.children.forEach(::walk)
  }
  baseDir?.let(::walk)
  return out
}
