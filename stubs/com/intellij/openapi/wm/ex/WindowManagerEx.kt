// Stand-in for the host IDE's window manager: a headless host has no project frames.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import javax.swing.JFrame

class WindowManagerEx private constructor() {
  fun getFrame(project: Project?): JFrame? = null

  companion object {
    private val instance = WindowManagerEx()
    @JvmStatic fun getInstanceEx(): WindowManagerEx = instance
  }
}
