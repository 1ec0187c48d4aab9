/*
 * Locates the two files that mark a Lightbuild project: the project.lightbuild.yaml configuration
 * in the base directory and the sync.lightbuild marker. Each lookup has a Project overload that
 * returns null when no directory is known. A String overload simply joins the file name onto the
 * given path.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.project.stateStore
import java.io.File

object LightbuildSyncFileUtils {
  val NEW_PROJECT_INITIALIZING_KEY = Key.create<Boolean>("LIGHTBUILD_NEW_PROJECT_INIT")

  fun getProjectLightbuildFile(project: Project): File? {
    return project.basePath?.let { getProjectLightbuildFile(it) }
  }
  fun getProjectLightbuildFile(path: String): File {
    return File(path, "project.lightbuild.yaml")
  }
  /**
   * Returns the path to the file indicating that the project has been synced with a Lightbuild file configuration.
   */
  fun getLightbuildSyncFile(project: Project): File? {
    val directoryStorePath = project.stateStore.directoryStorePath

    // Prefers the project's directory store path and falls back to the base path when that is
    // null. The result is null only if both are null.
    val syncFileDirectory = directoryStorePath?.toAbsolutePath()?.toString() ?: project.basePath

    return syncFileDirectory?.let { getLightbuildSyncFile(it) }
  }
  fun getLightbuildSyncFile(path: String): File {
    return File(path, "sync.lightbuild")
  }
}
