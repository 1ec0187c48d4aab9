/*
 * Plugs Lightbuild into the new-project wizard as a template renderer strategy, gated by the
 * LIGHTBUILD_ENABLE flag. A project is created through ProjectManagerEx. initializeProject then
 * assigns the Lightbuild provider ID and raises an initializing flag in the project's user data.
 * syncProject later requests a sync inside a modal task and clears that flag. Both methods share
 * this flag, so they are expected to run in that order.
 */
package com.android.tools.idea.projectsystem.lightbuild.templates

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.model.TemplateRendererStrategy
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystemProvider
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.templates.recipe.RenderingContext
import com.android.tools.idea.wizard.template.FormFactor
import com.android.tools.idea.wizard.template.RecipeExecutor
import com.android.tools.idea.wizard.template.Template
import com.android.tools.idea.wizard.template.TemplateFlag
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.io.File
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent

/**
 * The Lightbuild specific implementation of [TemplateRendererStrategy].
 *
 * This strategy handles project creation and synchronization for Lightbuild-backed projects.
 */
class LightbuildTemplateRendererStrategy : TemplateRendererStrategy {

  override val id: String = "lightbuild"
  override val displayName: String = "Lightbuild (Preview)"
  override val generateStandardAndroidModuleFiles: Boolean = true

  override fun isOpenImmediate(): Boolean = true

  /**
   * Both the flag and the project's current project system must be Lightbuild, so an existing
   * Gradle project is never offered this strategy.
   */
  override fun isProjectApplicable(project: Project): Boolean {
    return StudioFlags.LIGHTBUILD_ENABLE.get() &&
           ProjectSystemUtil.getProjectSystem(project) is LightbuildProjectSystem
  }

  override fun isTemplateApplicable(template: Template): Boolean {
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) return false
    // Only mobile templates qualify, so a flagged template for another form factor is still
    // rejected.
    if (template.formFactor != FormFactor.Mobile) return false

    val supportedTemplates = listOf(
        "Empty Activity",
        "Navigation UI Activity"
    )
    // A template passes by an exact, case-sensitive name match or by carrying NewProjectAgent. For
    // example, a mobile "Basic Views Activity" without that flag is rejected.
    return template.name in supportedTemplates || template.flags.contains(TemplateFlag.NewProjectAgent)
  }

  override fun createRecipeExecutor(context: RenderingContext): RecipeExecutor {
    return LightbuildRecipeExecutor(context)
  }

  override fun createProject(projectName: String, projectBaseDirectory: File): Project {
    // newProject can return null, and !! turns that into a NullPointerException instead of passing
    // null back to the caller.
    return ProjectManagerEx.getInstanceEx().newProject(
      projectBaseDirectory.toPath(),
      OpenProjectTask {
        isNewProject = true
        this.projectName = projectName
      }
    )!!
  }

  /**
   * The initializing flag set here is cleared only at the end of syncProject's task, so it stays
   * set if syncProject returns early on any of its checks.
   */
  override fun initializeProject(project: Project) {
    // Explicitly assign our ProjectSystem ID.
    project.getService(ProjectSystemService::class.java)
        .setProviderId(LightbuildProjectSystemProvider.ID)

    // Mark the project as initializing.
    project.putUserData(LightbuildSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY, true)
  }

  override fun syncProject(project: Project) {
    // Each check below logs an error and returns before any sync is requested.
    val projectSystem = ProjectSystemUtil.getProjectSystem(project) as? LightbuildProjectSystem
    if (projectSystem == null) {
      Logger.getInstance(LightbuildTemplateRendererStrategy::class.java)
        .error("Expected LightbuildProjectSystem but found ${ProjectSystemUtil.getProjectSystem(project)::class.java.name}")
      return
    }

    val projectPath = project.basePath
    if (projectPath == null) {
       Logger.getInstance(LightbuildTemplateRendererStrategy::class.java).error("Project base path is null")
       return
    }

    // A null sync file aborts the sync and leaves no directories created.
    val buildFile = LightbuildSyncFileUtils.getLightbuildSyncFile(project)
    if (buildFile == null) {
      Logger.getInstance(LightbuildTemplateRendererStrategy::class.java)
        .error("Failed to determine Lightbuild sync file for project ${project.name}")
      return
    }

    // This path is derived from the base path only, and its existence is tested later, inside the
    // task.
    val projectLightbuildFile = LightbuildSyncFileUtils.getProjectLightbuildFile(projectPath)

    val parent = buildFile.parentFile
    // Missing parent directories are created so the sync file can be written there. A null parent
    // skips creation, and a failed mkdirs aborts the sync.
    if (parent != null && !parent.exists()) {
      if (!parent.mkdirs()) {
        Logger.getInstance(LightbuildTemplateRendererStrategy::class.java).error("Failed to create parent directory for $buildFile")
        return
      }
    }

    // The task is modal and not cancellable, so the user waits until the sync request and the flag
    // reset both finish.
    ProgressManager.getInstance().run(object : Task.Modal(project, "Initializing Lightbuild Project", false) {
      override fun run(indicator: ProgressIndicator) {
        if (projectLightbuildFile.exists()) {
          try {
            indicator.text = "Exporting Lightbuild project..."
          } catch (t: Throwable) {
            Logger.getInstance(LightbuildTemplateRendererStrategy::class.java).error("IdeApi.openProject failed", t)
          }
        }
        indicator.text = "Requesting project sync..."
        // The request is tagged with the NEW_PROJECT_EXECUTOR trigger, which separates it from
        // other sync triggers for this project system.
        projectSystem.getSyncManager().syncProject(
            LightbuildSyncFinishedEvent.Trigger.NEW_PROJECT_EXECUTOR
        )
        
        // Mark the project as no longer initializing immediately after sync is requested.
        project.putUserData(LightbuildSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY, null)
      }
    })
  }
}
