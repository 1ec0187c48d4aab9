package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.configurations.RunConfiguration

/**
 * An interface representing the configuration for running tests in the Lightbuild system.
 *
 * Implementations of this interface should provide the options required for running tests within the Lightbuild context.
 */
interface LightbuildRunConfiguration : RunConfiguration {

  /**
   * Every implementing run configuration must supply these lightbuild test options.
   */
  val options: LightbuildTestRunConfigurationOptions
}
