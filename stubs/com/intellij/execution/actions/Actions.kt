// Stand-in for the host IDE's run-from-context API: a PSI location and the configurations producers make there.
package com.intellij.execution.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings, val sourceElement: PsiElement?, val producer: LazyRunConfigurationProducer<*>) {
  val configuration: RunConfiguration get() = configurationSettings.getConfiguration()
}

class ConfigurationContext(location: PsiElement) {
  val psiLocation: PsiElement? = location
  val project: Project = location.project

  /**
   * When no producer makes a configuration, this gives an empty list, whereas the platform's
   * getConfigurationsFromContext gives null.
   */
  val configurationsFromContext: List<ConfigurationFromContext>
    get() {
      val found = mutableListOf<ConfigurationFromContext>()
      for (producer in EP.extensionList.filterIsInstance<LazyRunConfigurationProducer<*>>()) {
        val made = producer.createConfigurationFromContext(this) ?: continue
        found.removeAll { producer.shouldReplace(made, it) }
        found += made
      }
      return found
    }

  private companion object {
    val EP = ExtensionPointName<Any>("com.intellij.runConfigurationProducer")
  }
}
