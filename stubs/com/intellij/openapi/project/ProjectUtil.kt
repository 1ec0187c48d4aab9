// Stand-in for the host IDE's project helpers: only what this plug-in calls.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

val Project.modules: Array<Module> get() = ModuleManager.getInstance(this).modules

object ProjectUtil {
  @JvmStatic fun getModules(project: Project): Array<Module> = project.modules

  @JvmStatic fun guessModuleDir(module: Module): VirtualFile? = ModuleRootManager.getInstance(module).contentRoots.firstOrNull()

  /**
   * Only the base path is used here; the IDE first tries a matching module's content root.
   */
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? =
    if (project.isDefault) null else project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}
