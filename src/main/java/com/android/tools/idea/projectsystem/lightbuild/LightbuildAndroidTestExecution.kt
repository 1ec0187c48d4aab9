package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.DefaultDebugEnvironment
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator

/** Runs the device tests: the handler is started by the host once the descriptor is shown. */
suspend fun runTestExecutionBlock(executor: LightbuildAndroidTestRunConfigurationExecutor, indicator: ProgressIndicator): RunContentDescriptor {
  val context = executor.prepareTestExecutionContext(indicator)
  val handler = LightbuildAndroidTestProcessHandler(executor.configuration.project, context.adapters, ExecutionMode.TEST, context.testTasksToRun)
  return RunContentDescriptor(context.console, handler, "Lightbuild Tests")
}

/**
 * Debugs the device tests: the app is stopped on every device, the tests are started so that the
 * app waits for a debugger on each device in turn, and the Java debugger attaches to each of them.
 */
suspend fun debugTestExecutionBlock(executor: LightbuildAndroidTestRunConfigurationExecutor, indicator: ProgressIndicator): RunContentDescriptor {
  val context = executor.prepareTestExecutionContext(indicator)
  val configuration = executor.configuration
  val project = configuration.project
  val packageName = project.getProjectSystem().getApplicationIdProvider(configuration)?.packageName
    ?: throw ExecutionException("No application id to debug")
  context.devices.forEach { executor.forceStopPackage(it, packageName) }
  val handler = LightbuildAndroidTestProcessHandler(project, context.adapters, ExecutionMode.INSTRUMENTED_TEST_DEBUG, context.testTasksToRun)
  handler.startNotify()
  val state = object : RunProfileState {
    override fun execute(executor: Executor, runner: ProgramRunner<*>) = DefaultExecutionResult(context.console, handler)
  }
  val runner = ProgramRunner.getRunner(DefaultDebugExecutor.EXECUTOR_ID, configuration)
    ?: throw ExecutionException("No runner to debug ${configuration.name}")
  val environment = ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project)
  for (device in context.devices) {
    val client = executor.waitForDebuggerClient(device, packageName)
    val connection = RemoteConnection(true, "localhost", client.debuggerListenPort.toString(), false)
    DebuggerManagerEx.getInstanceEx(project).attachVirtualMachine(DefaultDebugEnvironment(environment, state, connection, 60000L))
      ?: throw ExecutionException("Failed to attach debugger to $packageName on ${device.serialNumber}")
  }
  return RunContentDescriptor(context.console, handler, "Lightbuild Tests")
}

/** The instrumented-test results view of the configuration's module; it lives as long as the project. */
fun prepareTestExecutionContextConsole(executor: LightbuildAndroidTestRunConfigurationExecutor): AndroidTestSuiteView {
  val configuration = executor.configuration
  return AndroidTestSuiteView(configuration.project, configuration.project, configuration.configurationModule.module)
}
