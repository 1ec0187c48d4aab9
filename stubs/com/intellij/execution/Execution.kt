// Stand-in for the host IDE's execution API: executors, results, run manager and run start.
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.DefaultProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise
import java.util.concurrent.CopyOnWriteArrayList

abstract class Executor(val id: String)

open class ExecutionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)

interface ExecutionResult {
  val executionConsole: ExecutionConsole?
  val processHandler: ProcessHandler?
  val actions: Array<AnAction>
}

class DefaultExecutionResult(override val executionConsole: ExecutionConsole?, override val processHandler: ProcessHandler) : ExecutionResult {
  /**
   * Both arrays are fixed empty here; the platform's result lets actions and restart actions be
   * supplied.
   */
  override val actions: Array<AnAction> = emptyArray()
  val restartActions: Array<AnAction> = emptyArray()
}

abstract class BeforeRunTask<T : BeforeRunTask<T>> {
  private var enabled = false
  fun isEnabled() = enabled
  fun setEnabled(value: Boolean) { enabled = value }
}

class RunnerAndConfigurationSettings(private val configuration: RunConfiguration, val factory: ConfigurationFactory) {
  fun getConfiguration(): RunConfiguration = configuration
  val name: String get() = configuration.name
  val type: ConfigurationType get() = factory.type
}

class RunManager(val project: Project) {
  private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()
  @Volatile private var selected: RunnerAndConfigurationSettings? = null
  val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()

  fun findConfigurationByName(name: String?) = settings.firstOrNull { it.name == name }

  fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings {
    val configuration = factory.createTemplateConfiguration(project)
    configuration.setName(name)
    return RunnerAndConfigurationSettings(configuration, factory)
  }

  fun addConfiguration(s: RunnerAndConfigurationSettings) {
    settings.removeIf { it.name == s.name && it.type.id == s.type.id }
    settings += s
  }

  fun getSelectedConfiguration() = selected
  fun setSelectedConfiguration(s: RunnerAndConfigurationSettings?) { selected = s }

  companion object {
    @JvmStatic fun getInstance(project: Project): RunManager = project.getService(RunManager::class.java)
  }
}

class ExecutionManager(val project: Project) {
  /**
   * Only completes the environment's descriptor future; the platform also shows the started
   * descriptor in the Run or Debug tool window.
   */
  fun startRunProfile(environment: ExecutionEnvironment, starter: () -> Promise<out RunContentDescriptor?>) {
    environment.runProfileStarted = true
    val done = environment.descriptorFuture
    try {
      @Suppress("UNCHECKED_CAST")
      (starter() as Promise<RunContentDescriptor?>)
        .onSuccess { d ->
          try {
            d?.processHandler?.let { if (!it.isStartNotified) it.startNotify() }
            done.complete(d)
          } catch (e: Throwable) { done.completeExceptionally(e) }
        }
        .onError { done.completeExceptionally(it) }
    } catch (e: Throwable) {
      done.completeExceptionally(e)
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ExecutionManager = project.getService(ExecutionManager::class.java)
  }
}

object ProgramRunnerUtil {
  /**
   * Returns the environment so callers can await its descriptor future, where the platform's
   * method returns nothing; before-run tasks are not run.
   */
  @JvmStatic fun executeConfiguration(settings: RunnerAndConfigurationSettings, executor: Executor): ExecutionEnvironment {
    val profile = settings.getConfiguration()
    val runner = ProgramRunner.getRunner(executor.id, profile) ?: DefaultProgramRunner
    val env = ExecutionEnvironment(executor, runner, profile, profile.project)
    try {
      runner.execute(env)
      if (!env.runProfileStarted) env.descriptorFuture.complete(null)
    } catch (e: Throwable) {
      env.descriptorFuture.completeExceptionally(e)
    }
    return env
  }
}
