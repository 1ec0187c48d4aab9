// Stand-in for the host IDE's debugger front end: sessions built from a debug-process starter.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.CopyOnWriteArrayList

interface XDebugSession {
  val project: Project
  val sessionName: String
  val runContentDescriptor: RunContentDescriptor
}

abstract class XDebugProcess(val session: XDebugSession) {
  abstract val processHandler: ProcessHandler?
  open val executionConsole: ExecutionConsole? get() = null
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

class XDebuggerManager(val project: Project) {
  private val sessions = CopyOnWriteArrayList<XDebugSession>()
  val debugSessions: List<XDebugSession> get() = sessions.toList()

  fun newSessionBuilder(starter: XDebugProcessStarter) = Builder(starter)

  inner class Builder(private val starter: XDebugProcessStarter) {
    private var name = "Debug"
    fun sessionName(name: String) = apply { this.name = name }
    // The value is ignored, whereas the platform's builder uses it to decide whether the session
    // gets a debugger tab.
    fun showTab(value: Boolean) = this
    fun startSession(): XDebugSession = XDebugSessionImpl(project, name).also {
      it.start(starter)
      sessions += it
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
