/*
 * Creates Lightbuild test configurations. A new template is named "Lightbuild Test", and the
 * options class is declared for persisted state. isApplicable offers the factory only when the
 * LIGHTBUILD_ENABLE flag is on and the project's system is LightbuildProjectSystem.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project

class LightbuildTestRunConfigurationFactory(type: ConfigurationType) : ConfigurationFactory(type) {
    override fun createTemplateConfiguration(project: Project): LightbuildTestRunConfiguration {
        return LightbuildTestRunConfiguration(project, this, "Lightbuild Test")
    }

    override fun isApplicable(project: Project): Boolean {
        return StudioFlags.LIGHTBUILD_ENABLE.get() && ProjectSystemUtil.getProjectSystem(project) is LightbuildProjectSystem
    }

    override fun getId(): String = "LightbuildTestRunConfigurationFactory"

    /**
     * This class determines the persisted state type that the configuration's options property
     * reads.
     */
    override fun getOptionsClass(): Class<LightbuildTestRunConfigurationOptions> {
        return LightbuildTestRunConfigurationOptions::class.java
    }
}
