package com.android.tools.game

import com.android.tools.game.protos.StartProfilingRequest
import com.intellij.openapi.project.Project

/** Opens one host tool as a standalone window with the given id. */
interface CommonService {
  fun createWindow(windowId: String, project: Project): CommonWindowWrapper
}

/** The profiler, which can also start profiling an app inside one of its windows. */
interface ProfilerService : CommonService {
  fun startProfiler(request: StartProfilingRequest)
}
