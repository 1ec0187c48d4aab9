// Stand-in for the host IDE's debugger session implementation and its session data.
package com.intellij.xdebugger.impl

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession

class XDebugSessionData {
  @Volatile private var pause = false
  val isPauseSupported: Boolean get() = pause
  fun setPauseSupported(value: Boolean) { pause = value }
}

class XDebugSessionImpl(override val project: Project, override val sessionName: String) : XDebugSession {
  val sessionData = XDebugSessionData()
  val extraActions = mutableListOf<AnAction>()
  val restartActions = mutableListOf<AnAction>()
  lateinit var debugProcess: XDebugProcess
    private set
  override lateinit var runContentDescriptor: RunContentDescriptor
    private set

  /**
   * Actions are only stored in the list here, whereas the platform adds them to the session's
   * debugger tab.
   */
  fun addExtraActions(vararg actions: AnAction) { extraActions += actions }
  fun addRestartActions(vararg actions: AnAction) { restartActions += actions }

  internal fun start(starter: XDebugProcessStarter) {
    debugProcess = starter.start(this)
    runContentDescriptor = RunContentDescriptor(debugProcess.executionConsole, debugProcess.processHandler, sessionName)
  }
}
