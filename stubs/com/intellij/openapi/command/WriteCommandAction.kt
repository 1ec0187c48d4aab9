// Stand-in for the host IDE's write command: runs the write action inline.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic fun runWriteCommandAction(project: Project?, runnable: Runnable) = ApplicationManager.getApplication().runWriteAction(runnable)
}
