// Stand-in for the host IDE's Java debugger entry points: attaching over JDWP to a waiting VM.
package com.intellij.debugger

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

interface DebugEnvironment {
  val remoteConnection: RemoteConnection
  val pollTimeout: Long
  val sessionName: String
  fun createExecutionResult(): ExecutionResult?
}

class DefaultDebugEnvironment(val environment: ExecutionEnvironment, val state: RunProfileState, override val remoteConnection: RemoteConnection, override val pollTimeout: Long) : DebugEnvironment {
  override val sessionName: String get() = environment.runProfile.name
  override fun createExecutionResult(): ExecutionResult? = state.execute(environment.executor, environment.runner)
}

class DebuggerSession(val sessionName: String, val process: DebugProcessImpl)

class DebuggerManagerEx(val project: Project) {
  fun attachVirtualMachine(environment: DebugEnvironment): DebuggerSession? {
    val result = environment.createExecutionResult()
    val handler = result?.processHandler
    if (handler != null && !handler.isStartNotified) handler.startNotify()
    val socket = try {
      connect(environment.remoteConnection, environment.pollTimeout, handler)
    } catch (e: ExecutionException) {
      Logger.getInstance(DebuggerManagerEx::class.java).warn(e.message)
      return null
    }
    return DebuggerSession(environment.sessionName, DebugProcessImpl(project, result, environment.remoteConnection, socket))
  }

  /**
   * Attaches by doing the JDWP handshake itself on a plain socket, retrying until the poll timeout
   * ends; the platform attaches through JDI connectors instead.
   */
  private fun connect(c: RemoteConnection, timeout: Long, handler: ProcessHandler?): Socket {
    val port = c.debuggerAddress.trim().toInt()
    val deadline = System.currentTimeMillis() + timeout
    var last: Exception? = null
    while (true) {
      val left = deadline - System.currentTimeMillis()
      if (left <= 0 || handler?.isProcessTerminated == true) break
      try {
        val s = if (c.serverMode) ServerSocket(port).use { it.soTimeout = left.toInt(); it.accept() }
                else Socket().apply { connect(InetSocketAddress(c.debuggerHostName, port), left.coerceAtMost(2000).toInt()) }
        s.soTimeout = left.coerceAtMost(10000).toInt()
        s.getOutputStream().write(HANDSHAKE)
        val reply = s.getInputStream().readNBytes(HANDSHAKE.size)
        if (reply.contentEquals(HANDSHAKE)) return s.also { it.soTimeout = 0 }
        s.close()
        last = IOException("bad JDWP handshake reply")
      } catch (e: IOException) {
        last = e
      }
      Thread.sleep(minOf(500L, maxOf(0L, deadline - System.currentTimeMillis())))
    }
    throw ExecutionException("Unable to open debugger port (${c.debuggerHostName}:${c.debuggerAddress}): ${last?.message}", last)
  }

  companion object {
    private val HANDSHAKE = "JDWP-Handshake".toByteArray(Charsets.US_ASCII)
    @JvmStatic fun getInstanceEx(project: Project): DebuggerManagerEx = project.getService(DebuggerManagerEx::class.java)
  }
}
