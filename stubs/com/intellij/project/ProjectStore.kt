// Stand-in for the host IDE's project store: only what this plug-in calls.
package com.intellij.project

import com.intellij.openapi.project.Project
import java.nio.file.Path

class ProjectStore(val projectBasePath: Path, val directoryStorePath: Path?)

val Project.stateStore: ProjectStore
  get() {
    val base = basePath?.let { Path.of(it) }
    return ProjectStore(base ?: Path.of(System.getProperty("user.home")), base?.resolve(".idea"))
  }
