/*
 * Builds the project description handed to the agent, but only while the Lightbuild flag is on and
 * the project's system is a LightbuildProjectSystem; otherwise it returns null. The description is
 * a few newline-terminated lines of text, paired with a fixed note that points the agent at the
 * Lightbuild skill.
 */
package com.android.tools.idea.projectsystem.lightbuild.studiobot

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.google.studiobot.agentsdk.prompt.ProjectStructureContext
import com.google.studiobot.agentsdk.prompt.ProjectStructureContextProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.project.stateStore
import kotlin.io.path.invariantSeparatorsPathString

/** Passes minimal knowledge to the agent about Lightbuild project. */
class LightbuildProjectStructureContextProvider : ProjectStructureContextProvider {

  override fun getProjectStructureContext(project: Project): ProjectStructureContext? {
    // The flag is checked first, so no project-system lookup happens when the feature is off.
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) {
      return null
    }

    val system = ProjectSystemUtil.getProjectSystem(project)
    if (system !is LightbuildProjectSystem) {
      return null
    }

    val projectContext = buildString {
      append("The current project's name is ${project.name}\n")

      // Falls back to the guessed project directory when the base path is unavailable.
      val projectPath =
        try {
          // invariantSeparatorsPathString gives forward slashes on every OS, so the agent sees one
          // path form.
          project.stateStore.projectBasePath.invariantSeparatorsPathString
        } catch (_: Exception) {
          ProjectUtil.guessProjectDir(project)?.path
        }
      // When neither lookup yields a path, the root folder line is left out and only the name and
      // query hint remain.
      if (projectPath != null) {
        append("Its root folder is $projectPath.\n")
      }

      append("Query Lightbuild to get more details about the project.\n")
    }

    return ProjectStructureContext(
      projectContext = projectContext,
      projectTypeForAgent =
        "# Project Build\nThis project uses Lightbuild build system. Use provided skill to interact with it.",
    )
  }
}
