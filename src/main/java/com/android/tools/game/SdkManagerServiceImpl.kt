/*
 * Opens the project's SDK Manager panel in its own frame through openToolWindow and returns the
 * window wrapper.
 */
package com.android.tools.game

import com.android.tools.idea.sdkmanager.SdkManagerPanelFactory
import com.intellij.openapi.project.Project

class SdkManagerServiceImpl : CommonService {
  override fun createWindow(windowId: String, project: Project) =
    openToolWindow(windowId, project, "SDK Manager", SdkManagerPanelFactory.icon) { SdkManagerPanelFactory.create(project) }
}
