/*
 * Opens Logcat in a standalone frame. It builds the panel inside a fake tool window on the UI
 * thread, makes that frame the project's fallback notification destination and wraps it with the
 * caller's id.
 */
package com.android.tools.game

import com.android.tools.idea.logcat.LogcatMainPanelFactory
import com.android.tools.idea.project.AndroidNotification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

import icons.StudioIcons

import javax.swing.JFrame

class LogcatServiceImpl : CommonService {
  override fun createWindow(windowId: String, project: Project): CommonWindowWrapper {
    lateinit var frame: JFrame
    // invokeAndWait blocks until the block finishes, so the lateinit frame is assigned before it
    // is wrapped.
    ApplicationManager.getApplication().invokeAndWait {
      val view = LogcatMainPanelFactory.create(project)
      frame = FakeToolWindow(project, "Logcat", StudioIcons.Shell.ToolWindows.LOGCAT, view).apply {
        setSize(1200, 400)
      }
      AndroidNotification.setFallbackNotificationDestination(project, frame)
    }
    return CommonWindowWrapper(windowId, frame)
  }
}
