/*
 * Creates Lightbuild Android test configurations, offered only when the Lightbuild flag is on and
 * the project uses LightbuildProjectSystem.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project

/** Factory for creating Lightbuild configurations. */
class LightbuildAndroidTestRunConfigurationFactory(type: ConfigurationType): ConfigurationFactory(type) {
    override fun createTemplateConfiguration(project: Project): LightbuildAndroidTestRunConfiguration {
        // New configurations start from this template name.
        return LightbuildAndroidTestRunConfiguration(project, this, "Lightbuild Android Test")
    }

    override fun isApplicable(project: Project): Boolean {
        return StudioFlags.LIGHTBUILD_ENABLE.get() &&
            ProjectSystemUtil.getProjectSystem(project) is LightbuildProjectSystem
    }

    /**
     * The factory ID is saved with configurations, so changing it stops stored ones from matching
     * this factory.
     */
    override fun getId(): String = "LightbuildAndroidTestRunConfigurationFactory"

    /**
     * Tells the platform to keep the configuration's options in
     * LightbuildTestRunConfigurationOptions.
     */
    override fun getOptionsClass(): Class<LightbuildTestRunConfigurationOptions> = LightbuildTestRunConfigurationOptions::class.java
}
