/*
 * Checks how LightbuildBuildSystemFilePreviewServices turns project-system build events from the
 * message bus into preview BuildListener calls. Each buildStarted becomes one listener call with a
 * mapped mode and a future. Only a completion that arrives while such a future is pending resolves
 * it.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildMode
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildResult
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildStatus
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.BuildListener
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LightbuildBuildSystemFilePreviewServicesTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `build events reach the preview listener as CLEAN or COMPILE and complete the pending start only`() {
    val project = ProjectImpl(tmp.root.toPath(), "p")
    val started = mutableListOf<Pair<BuildListener.BuildMode, ListenableFuture<BuildListener.BuildResult>>>()
    LightbuildBuildSystemFilePreviewServices().subscribeBuildListener(project, Disposer.newDisposable(), object : BuildListener {
      override fun buildStarted(buildMode: BuildListener.BuildMode, buildResult: ListenableFuture<BuildListener.BuildResult>) {
        started += buildMode to buildResult
      }
    })
    val bus = project.messageBus.syncPublisher(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC)
    // A completion with no start before it resolves nothing and reaches the listener not at all.
    bus.buildCompleted(BuildResult(BuildMode.COMPILE_OR_ASSEMBLE, BuildStatus.FAILED))
    bus.buildStarted(BuildMode.CLEAN)
    // This completion resolves the CLEAN start's future with SUCCESS; the FAILED completion after
    // it finds nothing pending, so the first result stays SUCCESS.
    bus.buildCompleted(BuildResult(BuildMode.CLEAN, BuildStatus.SUCCESS))
    bus.buildCompleted(BuildResult(BuildMode.CLEAN, BuildStatus.FAILED))
    // UNKNOWN reaches the listener as COMPILE, and no completion follows it, so its future stays
    // unfinished.
    bus.buildStarted(BuildMode.UNKNOWN)
    // Runs an empty task on the event-dispatch thread and waits for it, so work queued there
    // earlier has run before the checks.
    ApplicationManager.getApplication().invokeAndWait {}
    assertEquals(listOf(BuildListener.BuildMode.CLEAN, BuildListener.BuildMode.COMPILE), started.map { it.first })
    assertEquals(BuildStatus.SUCCESS, started[0].second.get().status)
    assertFalse(started[1].second.isDone)
  }
}
