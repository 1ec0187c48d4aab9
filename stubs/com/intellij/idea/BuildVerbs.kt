// Stand-in for the host IDE's Build > Make Module action: builds the named modules of the opened project through ProjectTaskManager and prints the Build tool window.
package com.intellij.idea

import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildListener
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildMode
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildResult
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.build.BuildViewManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.task.ProjectTaskManager
import java.io.PrintStream
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Unlike the IDE's Make Module action, which returns while the build runs, buildVerb blocks for up
 * to ten minutes for the result and then prints the new Build view events, topic messages and
 * status.
 */
internal fun buildVerb(args: List<String>, out: PrintStream): Int {
  if (args.isEmpty()) return 2.also { out.println("usage: build DIR MODULE...") }
  val project = Main.open(args[0], out)
  val modules = args.drop(1).map { ModuleManager.getInstance(project).findModuleByName(it) ?: return 2.also { _ -> out.println("No module $it") } }
  val view = project.getService(BuildViewManager::class.java)
  val seen = view.events.size
  val topic = Collections.synchronizedList(mutableListOf<String>())
  project.messageBus.connect().subscribe(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC, object : BuildListener {
    override fun buildStarted(mode: BuildMode) { topic += "started $mode" }
    override fun buildCompleted(result: BuildResult) { topic += "completed ${result.status}" }
  })
  out.println("Make Module ${modules.joinToString { it.name }}")
  val result = runCatching { ProjectTaskManager.getInstance(project).build(*modules.toTypedArray()).blockingGet(10, TimeUnit.MINUTES) }
  view.events.drop(seen).forEach { out.println(it) }
  out.println("Build topic: ${topic.joinToString()}")
  out.println("Result: ${result.getOrElse { "FAILED: ${it.message}" }}")
  out.println("Last build result: ${project.getProjectSystem().getBuildManager().lastBuildResult.status}")
  return if (result.getOrNull()?.hasErrors() == false) 0 else 1
}
