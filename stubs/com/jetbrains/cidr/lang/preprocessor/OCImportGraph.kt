// Stand-in for the host IDE's C/C++ include graph: which project sources include a header.
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.includes
import com.jetbrains.cidr.lang.workspace.OCWorkspace

class OCImportGraph(private val project: Project) {
  /**
   * Matches by header name only; the platform's graph follows resolved includes.
   */
  fun getAllHeaderRoots(header: VirtualFile): Collection<VirtualFile> =
    OCWorkspace.getInstance(project).configurations.flatMap { it.sources }
      .filter { (PsiManager.getInstance(project).findFile(it) as? OCFile)?.includes(header.name) == true }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): OCImportGraph = project.getService(OCImportGraph::class.java)
  }
}
