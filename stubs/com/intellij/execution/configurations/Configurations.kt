// Stand-in for the host IDE's run-configuration helpers: type lookup, options, module, state, remote connection.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object ConfigurationTypeUtil {
  private val EP = ExtensionPointName<ConfigurationType>("com.intellij.configurationType")

  @JvmStatic fun <T : ConfigurationType> findConfigurationType(configurationTypeClass: Class<T>): T =
    EP.extensionList.filterIsInstance(configurationTypeClass).firstOrNull()
      ?: throw IllegalStateException("configuration type not registered: ${configurationTypeClass.name}")
}

open class ModuleBasedConfigurationOptions {
  /**
   * Holds the value only; the platform's BaseState properties also track modifications and are
   * written to project settings.
   */
  protected fun string(defaultValue: String? = null): ReadWriteProperty<Any, String?> = object : ReadWriteProperty<Any, String?> {
    @Volatile private var value = defaultValue
    override fun getValue(thisRef: Any, property: KProperty<*>) = value
    override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) { this.value = value }
  }
}

open class RunConfigurationModule(val project: Project) {
  @Volatile var module: Module? = null
}

interface RunnerSettings

interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}

class RemoteConnection(val useSockets: Boolean, val debuggerHostName: String, val debuggerAddress: String, val serverMode: Boolean)
