/*
 * Defines the Lightbuild test configuration type, with its display name, description, run icon and
 * id, and a single factory that makes the configurations.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.icons.AllIcons
import javax.swing.Icon

class LightbuildTestRunConfigurationType : ConfigurationType {
    override fun getDisplayName(): String {
        return "Lightbuild Test"
    }

    override fun getConfigurationTypeDescription(): String {
        return "Lightbuild test run configuration"
    }

    override fun getIcon(): Icon {
        return AllIcons.Actions.Execute
    }

    override fun getId(): String {
        return "LightbuildTestRunConfigurationType"
    }

    override fun getConfigurationFactories(): Array<ConfigurationFactory> {
        return arrayOf(LightbuildTestRunConfigurationFactory(this))
    }
}
