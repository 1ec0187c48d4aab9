// Stand-in for the host IDE's project workspace model: each update turns the module entities into the project's modules and disposes the removed ones.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.impl.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

class WorkspaceModel(private val project: Project) {
  private val urlManager = VirtualFileUrlManager()

  @Volatile var currentSnapshot: EntityStorage = MutableEntityStorage.create().toSnapshot()
    private set

  fun getVirtualFileUrlManager(): VirtualFileUrlManager = urlManager

  /**
   * The platform requires a write action for this update; here it only synchronizes on the model,
   * then rebuilds the module list from module entity names.
   */
  @Synchronized fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit) {
    val builder = MutableEntityStorage.from(currentSnapshot)
    updater(builder)
    currentSnapshot = builder.toSnapshot()
    val moduleManager = ModuleManager.getInstance(project)
    val old = moduleManager.getModules().associateBy { it.getName() }
    val names = currentSnapshot.entities(ModuleEntity::class.java).map { it.name }.distinct()
    moduleManager.setModules(names.map { old[it] ?: ModuleImpl(it, project) as Module })
    (old - names.toSet()).values.forEach { Disposer.dispose(it) }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): WorkspaceModel = project.getService(WorkspaceModel::class.java)
  }
}

val Project.workspaceModel: WorkspaceModel get() = WorkspaceModel.getInstance(this)
