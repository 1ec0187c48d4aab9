package com.android.tools.idea.projectsystem.lightbuild

import com.android.studio.ml.prompting.IGNORE_JPS_CONTEXT_PROVIDER
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.intellij.openapi.project.Project

/** Sync listener that marks whether the JPS context provider should be ignored once the sync has ended. */
class SyncListener(val project: Project) : ProjectSystemSyncManager.SyncResultListener {

  override fun syncEnded(result: ProjectSystemSyncManager.SyncResult) {
    // This runs after every sync, whatever its result, so the flag is rewritten each time and
    // turns false once the project is no longer Lightbuild.
    val isLightbuild = LightbuildProjectSystemProvider().isApplicable(project)
    project.putUserData(IGNORE_JPS_CONTEXT_PROVIDER, isLightbuild)
  }
}
