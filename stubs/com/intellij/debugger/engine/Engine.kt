// Stand-in for the host IDE's Java debug process: a JDWP connection that resumes the VM and follows it.
package com.intellij.debugger.engine

import com.intellij.debugger.DebuggerSession
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import java.net.Socket
import kotlin.concurrent.thread

class DebugProcessImpl(val project: Project, val executionResult: ExecutionResult?, val connection: RemoteConnection, private val socket: Socket) {
  @Volatile var isDetached = false
    private set

  init {
    socket.getOutputStream().apply { write(byteArrayOf(0, 0, 0, 11, 0, 0, 0, 1, 0, 1, 9)); flush() }
    thread(isDaemon = true, name = "JDWP ${connection.debuggerHostName}:${connection.debuggerAddress}") {
      val buffer = ByteArray(4096)
      // Every packet the VM sends is read and dropped, so no events or breakpoints reach the IDE
      // as they do in the platform's debug process.
      try { socket.getInputStream().use { while (it.read(buffer) >= 0) Unit } } catch (_: Exception) {}
      detach()
    }
    executionResult?.processHandler?.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) = detach()
    })
  }

  fun detach() {
    isDetached = true
    runCatching { socket.close() }
  }
}

class JavaDebugProcess private constructor(session: XDebugSession, val debuggerSession: DebuggerSession) : XDebugProcess(session) {
  override val processHandler: ProcessHandler? get() = debuggerSession.process.executionResult?.processHandler
  override val executionConsole: ExecutionConsole? get() = debuggerSession.process.executionResult?.executionConsole

  companion object {
    @JvmStatic fun create(session: XDebugSession, javaSession: DebuggerSession) = JavaDebugProcess(session, javaSession)
  }
}
