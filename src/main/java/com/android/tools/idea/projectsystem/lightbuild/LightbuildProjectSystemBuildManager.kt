package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.task.ProjectTaskManager

/**
 * Project system build manager for the lightbuild system.
 *
 * This class implements [ProjectSystemBuildManager] and [ModificationTracker] to manage
 * the build process within a project. It tracks the build status, the last build result,
 * and provides mechanisms to initiate builds and handle build completion notifications.
 */
class LightbuildProjectSystemBuildManager(val project: Project) : ProjectSystemBuildManager, ModificationTracker {

  /**
   * Stays unknown until the first buildCompleted event arrives.
   */
  override var lastBuildResult = ProjectSystemBuildManager.BuildResult.createUnknownBuildResult()
    private set

  private var isBuildRunning = false

  private var buildModificationCount = 0L

  init {
    // The connection has no parent disposable, so it lasts as long as the project's message bus.
    project.messageBus.connect().subscribe(
      ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC,
      object : ProjectSystemBuildManager.BuildListener {
        override fun buildStarted(mode: ProjectSystemBuildManager.BuildMode) {
          // Only builds published on this topic change the flag. Builds started elsewhere go
          // unseen.
          this@LightbuildProjectSystemBuildManager.isBuildRunning = true
        }

        override fun buildCompleted(result: ProjectSystemBuildManager.BuildResult) {
          this@LightbuildProjectSystemBuildManager.isBuildRunning = false
          this@LightbuildProjectSystemBuildManager.lastBuildResult = result

          // The count grows only when a build completes, so tracker users see a change after each
          // finished build, not when one starts.
          this@LightbuildProjectSystemBuildManager.buildModificationCount++
        }
      }
    )
  }

  override fun compileProject() {
    ProjectTaskManager.getInstance(project).buildAllModules()
  }

  @Deprecated(message = "Do not add new uses of this method as it's error prone")
  override val isBuilding: Boolean
    get() = isBuildRunning

  override fun addBuildListener(parentDisposable: Disposable, buildListener: ProjectSystemBuildManager.BuildListener) {
    project.messageBus.connect(parentDisposable).subscribe(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC, buildListener)
  }

  override fun getModificationCount(): Long = buildModificationCount
}
