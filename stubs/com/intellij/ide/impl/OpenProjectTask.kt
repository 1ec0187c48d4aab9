// Stand-in for the host IDE's project-opening options and their builder.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

class OpenProjectTask {
  var isNewProject: Boolean = false
  var projectName: String? = null
  var forceOpenInNewFrame: Boolean = false
  var projectToClose: Project? = null
  var runConfigurators: Boolean = true
  var beforeOpen: ((Project) -> Unit)? = null
}

fun OpenProjectTask(build: OpenProjectTask.() -> Unit): OpenProjectTask = OpenProjectTask().apply(build)
