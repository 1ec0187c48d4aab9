// Stand-in for the host IDE's tool windows: each id gets a window that can be shown.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object ToolWindowId {
  const val RUN = "Run"
  const val DEBUG = "Debug"
  const val BUILD = "Build"
}

class ToolWindow(val id: String) {
  @Volatile var isVisible = false
    private set
  fun show() { show(null) }
  fun show(onShown: Runnable?) {
    isVisible = true
    println("[tool window] $id")
    onShown?.run()
  }
  fun activate(onActivated: Runnable?) = show(onActivated)
  fun hide() { isVisible = false }
}

class ToolWindowManager(private val project: Project) {
  private val windows = ConcurrentHashMap<String, ToolWindow>()
  /**
   * Any id gets a window here; the platform returns null for an unregistered id.
   */
  fun getToolWindow(id: String?): ToolWindow? = id?.let { windows.computeIfAbsent(it, ::ToolWindow) }

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
