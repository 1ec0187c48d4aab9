// Stand-in for the host IDE's module roots and project file index, read from the workspace model.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.*
import java.nio.file.Path

class ModuleRootManager private constructor(val module: Module) {
  private val entity: ModuleEntity?
    get() = WorkspaceModel.getInstance(module.getProject()).currentSnapshot.entities(ModuleEntity::class.java).firstOrNull { it.name == module.getName() }

  private val sourceRootEntities get() = entity?.contentRoots.orEmpty().flatMap { it.sourceRoots }

  val contentRootUrls: Array<String> get() = entity?.contentRoots.orEmpty().map { it.url.url }.toTypedArray()
  val contentRoots: Array<VirtualFile> get() = entity?.contentRoots.orEmpty().mapNotNull { it.url.virtualFile }.toTypedArray()
  val sourceRoots: Array<VirtualFile> get() = getSourceRoots(true)

  fun getSourceRoots(includingTests: Boolean): Array<VirtualFile> =
    sourceRootEntities.filter { includingTests || "test" !in it.rootTypeId.name }.mapNotNull { it.url.virtualFile }.toTypedArray()

  fun getSourceRootType(root: VirtualFile): String? = sourceRootEntities.firstOrNull { it.url.virtualFile == root }?.rootTypeId?.name

  val sdk: Sdk?
    get() = when (val item = entity?.dependencies?.firstOrNull { it is SdkDependency || it === InheritedSdkDependency }) {
      is SdkDependency -> ProjectJdkTable.getInstance().findJdk(item.sdk.name)
      null -> null
      else -> ProjectRootManager.getInstance(module.getProject()).projectSdk
    }

  /**
   * The entries are display strings here, not the IDE's order-entry objects.
   */
  val orderEntries: Array<String>
    get() = entity?.dependencies.orEmpty().map {
      when (it) {
        is ModuleSourceDependency -> "<Module source>"
        is InheritedSdkDependency -> "< ${sdk?.name ?: "inherited SDK"} >"
        is SdkDependency -> "< ${it.sdk.name} >"
        is ModuleDependency -> it.module.name
        is LibraryDependency -> it.library.name
        else -> it.toString()
      }
    }.toTypedArray()

  val dependencies: Array<Module>
    get() = entity?.dependencies.orEmpty().filterIsInstance<ModuleDependency>()
      .mapNotNull { ModuleManager.getInstance(module.getProject()).findModuleByName(it.module.name) }.toTypedArray()

  companion object {
    @JvmStatic fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

class ProjectFileIndex(private val project: Project) {
  private fun normal(path: String) = Path.of(path).toAbsolutePath().normalize()

  /**
   * Excluded folders are not checked here: any file under a content root maps to the module with
   * the deepest such root, while the IDE gives null for excluded files.
   */
  fun getModuleForFile(file: VirtualFile): Module? {
    val path = normal(file.path)
    return WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java)
      .flatMap { m -> m.contentRoots.map { m to normal(it.url.presentableUrl) } }
      .filter { path.startsWith(it.second) }
      .maxByOrNull { it.second.nameCount }
      ?.let { ModuleManager.getInstance(project).findModuleByName(it.first.name) }
  }

  fun isInContent(file: VirtualFile): Boolean = getModuleForFile(file) != null
  /**
   * Library files outside the content give false here, unlike the IDE, where library files also
   * count as in the project.
   */
  fun isInProject(file: VirtualFile): Boolean = isInContent(file)

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
