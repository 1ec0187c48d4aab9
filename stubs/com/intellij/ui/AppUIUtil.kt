// Stand-in for the host IDE's UI helpers.
package com.intellij.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object AppUIUtil {
  @JvmStatic fun invokeLaterIfProjectAlive(project: Project, runnable: Runnable) =
    ApplicationManager.getApplication().invokeLater { if (!project.isDisposed()) runnable.run() }
}
