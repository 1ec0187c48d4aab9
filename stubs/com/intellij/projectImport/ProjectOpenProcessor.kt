// Stand-in for the host IDE's project open processor: only what this plug-in overrides.
package com.intellij.projectImport

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

abstract class ProjectOpenProcessor {
  abstract val name: String
  open val icon: Icon? get() = null
  open fun getIcon(file: VirtualFile): Icon? = icon
  abstract fun canOpenProject(file: VirtualFile): Boolean
  open suspend fun openProjectAsync(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? = null
}
