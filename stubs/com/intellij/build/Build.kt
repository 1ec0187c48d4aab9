// Stand-in for the host IDE's Build tool window: a project service that records every build event it gets.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishEventImpl
import com.intellij.build.events.impl.StartEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.build.progress.BuildProgress
import com.intellij.build.progress.BuildProgressDescriptor
import com.intellij.openapi.project.Project

interface BuildProgressListener {
  fun onEvent(buildId: Any, event: BuildEvent)
}

class DefaultBuildDescriptor(val id: Any, val title: String, val workingDir: String, val startTime: Long) {
  var activateToolWindowWhenAdded = true
  var activateToolWindowWhenFailed = true
}

/**
 * This manager only keeps build events in memory, to be read back through events, unlike the
 * platform's BuildViewManager, which shows them in the Build tool window.
 */
class BuildViewManager(val project: Project) : BuildProgressListener {
  private val recorded = mutableListOf<BuildEvent>()
  val events: List<BuildEvent> get() = synchronized(recorded) { recorded.toList() }

  override fun onEvent(buildId: Any, event: BuildEvent) {
    synchronized(recorded) { recorded += event }
  }

  private class RootProgress(private val listener: BuildProgressListener) : BuildProgress<BuildProgressDescriptor> {
    private var buildId: Any = Any()

    override fun start(descriptor: BuildProgressDescriptor) {
      buildId = descriptor.getBuildDescriptor().id
      listener.onEvent(buildId, StartEventImpl(buildId, null, System.currentTimeMillis(), descriptor.getTitle(), null, null))
    }

    override fun finish() = end("finished", SuccessResultImpl(false))
    override fun fail() = end("failed", FailureResultImpl())

    private fun end(message: String, result: com.intellij.build.events.EventResult) =
      listener.onEvent(buildId, FinishEventImpl(buildId, null, System.currentTimeMillis(), message, null, null, result))
  }

  companion object {
    @JvmStatic fun createBuildProgress(project: Project): BuildProgress<BuildProgressDescriptor> =
      RootProgress(project.getService(BuildViewManager::class.java))
  }
}
