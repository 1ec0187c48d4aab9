// Stand-in for the host IDE's assistant project-structure context API.
package com.google.studiobot.agentsdk.prompt

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

data class ProjectStructureContext(val projectContext: String, val projectTypeForAgent: String)

interface ProjectStructureContextProvider {
  fun getProjectStructureContext(project: Project): ProjectStructureContext?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ProjectStructureContextProvider>("com.google.studiobot.projectStructureContextProvider")
  }
}
