package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ProjectSystemToken

/**
 * Interface for parts of the Android IDE plugin that rely on [LightbuildProjectSystem].
 */
interface LightbuildToken : ProjectSystemToken {
    /**
     * Whether this support token is applicable to given project system.
     */
    override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean {
        // Other project systems skip every extension that implements this token.
        return projectSystem is LightbuildProjectSystem
    }
}
