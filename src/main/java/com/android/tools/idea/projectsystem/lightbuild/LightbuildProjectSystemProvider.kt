package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystemProvider
import com.intellij.openapi.project.Project

/**
 * Provider for the lightbuild project system.
 *
 * The provider first checks whether the flag [StudioFlags.LIGHTBUILD_ENABLE] is activated.
 * Then it verifies that the project lightbuild file of the project exists.
 */
class LightbuildProjectSystemProvider : AndroidProjectSystemProvider {

  companion object {

    const val ID: String = "com.android.tools.idea.LightbuildProjectSystem"
  }

  override val id = ID

  override fun isApplicable(project: Project): Boolean {
    // The flag is checked first, so the file lookup is skipped while the feature is off.
    return StudioFlags.LIGHTBUILD_ENABLE.get() && LightbuildProjectSystemProviderUtils.isProjectApplicable(project)
  }

  override fun projectSystemFactory(project: Project): AndroidProjectSystem {
    // Each call creates a new project system instance.
    return LightbuildProjectSystem(project)
  }
}
