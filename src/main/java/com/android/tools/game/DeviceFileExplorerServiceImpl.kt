/*
 * Opens the project's Device Explorer panel in its own frame through openToolWindow, which builds
 * the panel on the UI thread.
 */
package com.android.tools.game

import com.android.tools.idea.explorer.DeviceExplorerPanelFactory
import com.intellij.openapi.project.Project

class DeviceFileExplorerServiceImpl : CommonService {
  override fun createWindow(windowId: String, project: Project) =
    openToolWindow(windowId, project, "Device Explorer", DeviceExplorerPanelFactory.icon) { DeviceExplorerPanelFactory.create(project) }
}
