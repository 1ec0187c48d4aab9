/*
 * Registers the Lightbuild Android test configuration type with the run system, supplying its
 * display text, the run icon, a fixed id and one factory bound to this type.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.icons.AllIcons
import javax.swing.Icon

class LightbuildAndroidTestRunConfigurationType : ConfigurationType {
  override fun getDisplayName(): String = "Lightbuild Android Test"

  override fun getConfigurationTypeDescription(): String = "Lightbuild Android test run configuration"

  override fun getIcon(): Icon = AllIcons.Actions.Execute

  /**
   * The id string identifies this type across sessions, so renaming it detaches stored
   * configurations.
   */
  override fun getId(): String = "LightbuildAndroidTestRunConfigurationType"

  override fun getConfigurationFactories(): Array<ConfigurationFactory> {
    return arrayOf(LightbuildAndroidTestRunConfigurationFactory(this))
  }
}
