package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module

/**
 * BuildTargetReference for LightBuild projects.
 */
data class LightbuildBuildTargetReference(override val module: Module) : BuildTargetReference {
  /** Read on each call, so a module disposed after the reference was created gives null. */
  override val moduleIfNotDisposed: Module? get() = module.takeIf { !module.isDisposed }
}
