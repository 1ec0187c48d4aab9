// Stand-in for the host IDE's Kotlin facet queries: read from the modules' Kotlin settings entities.
package org.jetbrains.kotlin.idea.base.facet

import com.intellij.openapi.module.Module
import com.intellij.platform.backend.workspace.workspaceModel
import org.jetbrains.kotlin.idea.workspaceModel.KotlinSettingsEntity

object KotlinFacetUtils {
  @JvmStatic
  fun isTestModule(module: Module): Boolean = module.project.workspaceModel.currentSnapshot.entities(KotlinSettingsEntity::class.java)
    .any { it.moduleId.name == module.name && it.isTestModule }
}
