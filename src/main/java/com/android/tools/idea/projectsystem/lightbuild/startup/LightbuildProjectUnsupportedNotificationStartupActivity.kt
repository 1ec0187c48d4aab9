/*
 * After a project opens, shows an error notification if the project qualifies as Lightbuild while
 * Lightbuild support is switched off. execute first runs maybeNotify, then completes a job held by
 * a per-project service, so code that suspends in await() resumes only after any notification has
 * been issued. maybeNotify returns early when the flag is on or the project is not applicable.
 * Otherwise the notification offers two actions, and each one opens one of the companion's
 * documentation pages in the browser.
 */
package com.android.tools.idea.projectsystem.lightbuild.startup

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystemProviderUtils
import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.Job

/**
 * Notifies users when they open a Lightbuild project but Lightbuild support is off.
 */
class LightbuildProjectUnsupportedNotificationStartupActivity : ProjectActivity {

  /**
   * Project-level service, so the startup activity and every caller of await() for the same
   * project share one job.
   */
  @Service(Service.Level.PROJECT)
  class LightbuildProjectUnsupportedNotificationStartupActivityService {

    // Completed once the startup activity has run.
    private val job = Job()

    // Suspends until complete() has been called.
    suspend fun await() = job.join()

    // Releases everyone waiting in await().
    fun complete(): Boolean = job.complete()

    companion object {
      @JvmStatic
      fun getInstance(project: Project): LightbuildProjectUnsupportedNotificationStartupActivityService = project.service()
    }
  }

  override suspend fun execute(project: Project) {
    // This runs before complete(), so awaiters never resume before the notification decision. Both
    // early returns still reach complete().
    maybeNotify(project)
    // complete() returns false if the job was already completed, and that result is ignored here.
    LightbuildProjectUnsupportedNotificationStartupActivityService
      .getInstance(project)
      .complete()
  }

  fun maybeNotify(project: Project) {
    // When support is on there is nothing to warn about, so the method returns without notifying.
    if (StudioFlags.LIGHTBUILD_ENABLE.get()) {
      return
    }

    // Only projects that the Lightbuild provider accepts get the warning.
    if (!LightbuildProjectSystemProviderUtils.isProjectApplicable(project)) {
      return
    }

    // The group is looked up by id, so the id must match the name the notification group is
    // registered under.
    NotificationGroupManager.getInstance()
      .getNotificationGroup("Lightbuild Support Disabled")
      .createNotification(
        "Lightbuild Support Disabled",
        "This project is a Lightbuild project, but Lightbuild support is disabled in this \n" +
          "build of Android Studio.  Consider opening this project in a recent Canary \n" +
          "build of Android Studio instead.",
        NotificationType.ERROR,
      )
      .addAction(
        object : AnAction("Read more", "View documentation on Lightbuild support", null) {
          override fun actionPerformed(e: AnActionEvent) {
            BrowserUtil.browse(NOT_SUPPORTED_URL)
          }
        }
      )
      .addAction(
        object : AnAction("Download preview", "Download a recent Canary build", null) {
          override fun actionPerformed(e: AnActionEvent) {
            BrowserUtil.browse(DOWNLOAD_PREVIEW_URL)
          }
        }
      )
      .notify(project)
  }

  companion object {
    /**
     * These are public constants, which the notification actions pass to the browser.
     */
    const val NOT_SUPPORTED_URL =
      "https://developer.android.com/r/lightbuild/android-studio-lightbuild-not-supported"
    const val DOWNLOAD_PREVIEW_URL = "https://developer.android.com/studio/preview"
  }
}
