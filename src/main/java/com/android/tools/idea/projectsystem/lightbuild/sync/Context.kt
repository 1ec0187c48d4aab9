/*
 * Holds the state shared while turning sync info into workspace model entities. Builders add
 * entities to one fresh mutable storage and tag them with a non-persistent entity source. They
 * look up each module's dependencies in a map grouped by source module name.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.io.File
import org.lume.ide.api.model.schema.DependencyInfo
import org.lume.ide.api.model.schema.SyncInfo

/**
 * Context used when building workspace model entities.
 */
internal class Context(val project: Project, val syncInfo: SyncInfo) {
  val storage = MutableEntityStorage.create()
  val entitySource = NonPersistentEntitySource
  /**
   * groupBy keeps the input order inside each list. A module with no dependencies has no key, so a
   * lookup for it yields null, not an empty list.
   */
  val dependenciesByModule: Map<String, List<DependencyInfo>> = syncInfo.dependencyInfo.groupBy { it.fromModuleName }

  /** Constructs a [VirtualFileUrl] from a root path and a path relative to the root */
  internal fun createVirtualFileUrl(rootPath: File, pathRelativeToRoot: File, wrapWithJar: Boolean = false): VirtualFileUrl {
    val virtualFileUrlManager = project.workspaceModel.getVirtualFileUrlManager()

    val path = rootPath.resolve(pathRelativeToRoot)
    return virtualFileUrlManager.getOrCreateFromUrl(
      if (wrapWithJar) "jar://" + path.absolutePath + "!/"
      else VfsUtilCore.pathToUrl(path.absolutePath)
    )
  }
}
