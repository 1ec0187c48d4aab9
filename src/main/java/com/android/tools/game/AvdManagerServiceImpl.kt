/*
 * Opens the project's Device Manager panel in its own frame through openToolWindow and returns the
 * window wrapper.
 */
package com.android.tools.game

import com.android.tools.idea.avdmanager.AvdManagerPanelFactory
import com.intellij.openapi.project.Project

class AvdManagerServiceImpl : CommonService {
  override fun createWindow(windowId: String, project: Project) =
    openToolWindow(windowId, project, "Device Manager", AvdManagerPanelFactory.icon) { AvdManagerPanelFactory.create(project) }
}
