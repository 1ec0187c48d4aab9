package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

/**
 * BuildTargetReference for LightBuild projects.
 */
data class LightbuildBuildTargetReference(override val module: Module) : BuildTargetReference {
  /**
   * Computed once when the reference is created, so a module disposed afterwards is still returned
   * here.
   */
  override val moduleIfNotDisposed: Module? = module.takeIf { !module.isDisposed }
  override fun getProject(): Project = super.getProject()
}
