/*
 * Attaches the IDE's Java debugger to a JVM that is already listening on a local socket, and opens
 * a debug tab for it, for Lightbuild test configurations only. canRun limits the runner to the
 * debug executor. execute asks the configuration for its state and gives ExecutionManager a
 * callback that returns a promise at once. A later invokeLater block settles that promise: it
 * first attaches a DebuggerSession, then builds an XDebugSession whose starter wraps that session
 * in a JavaDebugProcess. Every failure in that block ends up in promise.setError.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.DefaultDebugEnvironment
import com.intellij.debugger.engine.JavaDebugProcess
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import org.jetbrains.concurrency.AsyncPromise

class LightbuildTestProgramRunner : ProgramRunner<RunnerSettings> {
    override fun getRunnerId(): String = "LightbuildTestProgramRunner"

    override fun canRun(executorId: String, profile: RunProfile): Boolean {
        // Only the debug executor is claimed, so a plain Run of this configuration is not
        // handled here.
        return executorId == DefaultDebugExecutor.EXECUTOR_ID && profile is LightbuildTestRunConfiguration
    }

    override fun execute(environment: ExecutionEnvironment) {
        // If the configuration yields no state, nothing is started and no error is reported.
        val state = environment.state ?: return

        // startRunProfile receives the promise immediately, but the promise gets a value only
        // after the invokeLater block below has run.
        ExecutionManager.getInstance(environment.project).startRunProfile(environment) {
            val promise = AsyncPromise<RunContentDescriptor?>()

            // The attach and the session creation run later on the application's UI thread. The
            // try/catch turns any exception, including the one thrown for a null session, into an
            // error on the promise instead of letting it escape the block.
            ApplicationManager.getApplication().invokeLater {
                try {
                    // Attach to a JVM already listening for a debugger on the local port
                    val connection = RemoteConnection(true, "localhost", "5005", false)
                    val debugEnvironment = DefaultDebugEnvironment(environment, state, connection, 60000L)

                    val debuggerManager = DebuggerManagerEx.getInstanceEx(environment.project)
                    // attachVirtualMachine may return null. The elvis throw turns that case into
                    // an ExecutionException, which the catch below forwards to the promise.
                    val debuggerSession = debuggerManager.attachVirtualMachine(debugEnvironment)
                        ?: throw ExecutionException("Failed to attach debugger session")

                    val debugProcess = debuggerSession.process
                    val session = XDebuggerManager.getInstance(environment.project)
                        .newSessionBuilder(object : XDebugProcessStarter() {
                            // The builder calls start when the session begins. Extra actions,
                            // restart actions and pause support need XDebugSessionImpl. If the
                            // cast fails, those steps are skipped, but the JavaDebugProcess is
                            // still created.
                            override fun start(session: XDebugSession): XDebugProcess {
                                (session as? XDebugSessionImpl)?.let {
                                    debugProcess.executionResult?.let { result ->
                                        it.addExtraActions(*result.actions)
                                        // Only a DefaultExecutionResult carries restart actions,
                                        // so other result types contribute their plain actions
                                        // only.
                                        if (result is DefaultExecutionResult) {
                                            it.addRestartActions(*result.restartActions)
                                        }
                                    }
                                    it.sessionData.setPauseSupported(true)
                                }
                                return JavaDebugProcess.create(session, debuggerSession)
                            }
                        })
                        .sessionName(environment.runProfile.name)
                        .showTab(true)
                        .startSession()

                    // The new session's descriptor is the value startRunProfile uses for the debug
                    // tab.
                    promise.setResult(session.runContentDescriptor)
                } catch (e: Exception) {
                    promise.setError(e)
                }
            }
            promise
        }
    }
}
