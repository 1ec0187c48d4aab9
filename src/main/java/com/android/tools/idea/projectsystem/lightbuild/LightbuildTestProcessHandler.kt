/*
 * Runs Lightbuild test tasks behind a process handler without a real OS process. On startNotify it
 * hands the tasks to LightbuildInvocationService, passes each output line through
 * LightbuildTestOutputFilter, and reports the filtered text as stdout.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.lightbuild.filters.LightbuildTestOutputFilter
import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.lume.ide.api.model.schema.TaskInfo

class LightbuildTestProcessHandler(
  private val project: Project,
  private val tasks: List<TaskInfo>,
  private val mode: ExecutionMode
) : NopProcessHandler() {
  override fun startNotify() {
    // The base start notification runs first, before any text or termination is reported.
    super.startNotify()

    val service = project.service<LightbuildInvocationService>()

    val filter = LightbuildTestOutputFilter { message ->
      notifyTextAvailable(message, ProcessOutputTypes.STDOUT)
    }

    service.execute(mode, tasks) { line ->
      filter.filter(line)
    }.onSuccess {
      // Exit codes 0 on success and 1 on error are the only ones reported; termination comes from
      // the service callbacks.
      notifyProcessTerminated(0)
    }.onError {
      notifyProcessTerminated(1)
    }
  }
}
