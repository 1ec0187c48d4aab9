// Stand-in for the host IDE's Android configuration executor and the run state that drives it.
package com.android.tools.idea.execution.common

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator

interface AndroidConfigurationExecutor {
  val configuration: RunConfiguration
  fun run(indicator: ProgressIndicator): RunContentDescriptor
  fun debug(indicator: ProgressIndicator): RunContentDescriptor
  fun applyChanges(indicator: ProgressIndicator): RunContentDescriptor = throw ExecutionException("Apply Changes is not supported for ${configuration.name}")
  fun applyCodeChanges(indicator: ProgressIndicator): RunContentDescriptor? = throw ExecutionException("Apply Code Changes is not supported for ${configuration.name}")

  interface Provider {
    fun createAndroidConfigurationExecutor(env: ExecutionEnvironment): AndroidConfigurationExecutor?

    companion object {
      @JvmField val EP_NAME = ExtensionPointName<Provider>("com.android.tools.idea.execution.common.androidConfigurationExecutorProvider")
    }
  }
}

class AndroidConfigurationExecutorRunProfileState(private val executor: AndroidConfigurationExecutor) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val indicator = EmptyProgressIndicator()
    val descriptor = if (executor.id == DefaultDebugExecutor.EXECUTOR_ID) this.executor.debug(indicator) else this.executor.run(indicator)
    return DefaultExecutionResult(descriptor.executionConsole, descriptor.processHandler ?: throw ExecutionException("No process started"))
  }
}
