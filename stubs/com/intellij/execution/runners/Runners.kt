// Stand-in for the host IDE's execution environment and its generic runner for plain run states.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import org.jetbrains.concurrency.AsyncPromise
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Unlike the platform's default runner, which only takes the Run executor, DefaultProgramRunner
 * here accepts every executor id and profile and builds its descriptor directly from the state's
 * execution result.
 */
class ExecutionEnvironment(val executor: Executor, val runner: ProgramRunner<*>, val runProfile: RunProfile, val project: Project) : UserDataHolderBase() {
  private val copyable = ConcurrentHashMap<Key<*>, Any>()
  var dataContext: DataContext = DataContext.EMPTY_CONTEXT
  val descriptorFuture = CompletableFuture<RunContentDescriptor?>()
  @Volatile internal var runProfileStarted = false

  val state: RunProfileState? get() = runProfile.getState(executor, this)

  @Suppress("UNCHECKED_CAST")
  fun <T> getCopyableUserData(key: Key<T>): T? = copyable[key] as T?
  fun <T> putCopyableUserData(key: Key<T>, value: T?) { if (value == null) copyable.remove(key) else copyable[key] = value }
}

object DefaultProgramRunner : ProgramRunner<RunnerSettings> {
  override fun getRunnerId() = "DefaultProgramRunner"
  override fun canRun(executorId: String, profile: RunProfile) = true

  override fun execute(environment: ExecutionEnvironment) {
    val state = environment.state ?: return
    ExecutionManager.getInstance(environment.project).startRunProfile(environment) {
      val result = state.execute(environment.executor, this)
      AsyncPromise<RunContentDescriptor?>().apply {
        setResult(result?.let { RunContentDescriptor(it.executionConsole, it.processHandler, environment.runProfile.name) })
      }
    }
  }
}
