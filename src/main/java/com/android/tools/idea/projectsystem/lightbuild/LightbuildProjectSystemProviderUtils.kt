package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.openapi.project.Project

/**
 * Utility class for the provider that decides which [AndroidProjectSystem] to use.
 */
object LightbuildProjectSystemProviderUtils {

  /**
   * Determines whether the specified project is applicable for further processing
   * based on the presence of the project lightbuild file.
   *
   * @param project The project to be checked.
   *
   * @return `true` if the project's lightbuild file exists, `false` otherwise.
   */
  fun isProjectApplicable(project: Project): Boolean {
    val projectLightbuildFile = LightbuildSyncFileUtils.getProjectLightbuildFile(project)
    // Both a missing file location (null) and a file that does not exist yield false.
    return projectLightbuildFile?.exists() == true
  }
}
