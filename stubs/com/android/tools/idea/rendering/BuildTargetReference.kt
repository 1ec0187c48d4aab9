// Stand-in for the host IDE's rendering build targets: only what this plug-in calls.
package com.android.tools.idea.rendering

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface BuildTargetReference {
  val module: Module
  val moduleIfNotDisposed: Module? get() = module.takeUnless { it.isDisposed }
  fun getProject(): Project = module.project
}

class StudioModuleDependencies(val module: Module)
