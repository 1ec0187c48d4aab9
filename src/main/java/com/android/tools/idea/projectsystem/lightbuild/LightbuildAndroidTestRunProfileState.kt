/*
 * Runs a Lightbuild Android test configuration. It hands the environment to
 * LightbuildAndroidTestRunConfigurationExecutor, chooses debug or run from the executor id, and
 * wraps the returned descriptor's console and process handler as the platform's execution result.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.progress.EmptyProgressIndicator

class LightbuildAndroidTestRunProfileState(val env: ExecutionEnvironment, val configuration: LightbuildAndroidTestRunConfiguration) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val configurationExecutor = LightbuildAndroidTestRunConfigurationExecutor(env)
    // This indicator is not tied to any visible progress UI, so the debug and run calls report
    // progress nowhere.
    val indicator = EmptyProgressIndicator()
    // Only the debug executor debugs; every other executor takes the run path.
    val descriptor = if (executor.id == DefaultDebugExecutor.EXECUTOR_ID) configurationExecutor.debug(indicator) else configurationExecutor.run(indicator)

    // The !! makes a descriptor without a process handler throw a NullPointerException here
    // instead of returning a result.
    return DefaultExecutionResult(descriptor.executionConsole, descriptor.processHandler!!)
  }

}
