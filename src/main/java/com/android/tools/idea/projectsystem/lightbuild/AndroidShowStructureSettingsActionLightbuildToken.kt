/*
 * Ties the Android show-structure-settings action to the Lightbuild project system. When the
 * action applies, it opens the read-only IDEA project structure view.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.AndroidShowStructureSettingsActionToken
import com.intellij.openapi.project.Project

/** [AndroidShowStructureSettingsActionToken] for [LightbuildProjectSystem]. */
class AndroidShowStructureSettingsActionLightbuildToken : AndroidShowStructureSettingsActionToken<LightbuildProjectSystem>, LightbuildToken {

    /**
     * The qualified super selects LightbuildToken's isApplicable over the other supertype's
     * implementation.
     */
    override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean =
        super<LightbuildToken>.isApplicable(projectSystem)

    override fun show(project: Project) =
        AndroidShowStructureSettingsActionToken.showReadOnlyIdeaProjectStructure(project)
}
