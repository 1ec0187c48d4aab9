/*
 * Builds, fails and cleans through LightbuildInvocationService and ProjectTaskManager on the
 * opened sample project. The checks cover the task list announced in the build view, the events
 * each run adds there, and what reaches the project-system build topic and the build manager.
 * Every test goes through run, which counts the build view's events before starting, so only the
 * events of that run are compared.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildListener
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildMode
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildResult
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildStatus
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.build.BuildViewManager
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.execution.process.ProcessOutputType
import com.intellij.idea.Main
import com.intellij.idea.writeSampleProject
import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import org.jetbrains.concurrency.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.lume.ide.api.model.schema.TaskInfo

class LightbuildBuildTest {
  @get:Rule val tmp = TemporaryFolder()
  private lateinit var project: Project

  @Before fun open() {
    // Pre-creates the 0.0.10-alpha01 distribution directory under the SDK path so builds here find
    // that version in place; the property is set before Main.open, which opens the sample project
    // with its printed output discarded.
    val sdk = tmp.newFolder("sdk").also { File(it, "build/lightbuild/0.0.10-alpha01").mkdirs() }
    System.setProperty("android.sdk.path", sdk.path)
    project = Main.open(writeSampleProject(tmp.newFolder("project")).path, PrintStream(ByteArrayOutputStream()))
  }

  @After fun clear() {
    // Clears the SDK path so later tests in the same JVM do not inherit it.
    System.clearProperty("android.sdk.path")
  }

  /**
   * Returns any failure of the promise that start gives, waited on for up to 60 seconds, together
   * with the build-view events added since the call.
   */
  private fun run(start: () -> Promise<*>): Pair<Throwable?, List<BuildEvent>> {
    val view = project.getService(BuildViewManager::class.java)
    val seen = view.events.size
    val error = runCatching { start().blockingGet(60, TimeUnit.SECONDS) }.exceptionOrNull()
    return error to view.events.drop(seen)
  }

  @Test
  fun `a module build runs the task writing the APK, and the wildcard when only test tasks or several tasks remain`() {
    fun started(vararg names: String): String {
      val modules = names.map { ModuleManager.getInstance(project).findModuleByName(it)!! }.toTypedArray()
      // Builds the named modules and returns the trimmed message of the first event that starts
      // with Starting.
      return run { ProjectTaskManager.getInstance(project).build(*modules) }.second.first { it.message.startsWith("Starting") }.message.trim()
    }
    // One app module runs its APK-writing assemble task, while a test-only module or two modules
    // fall back to the [...] wildcard.
    assertEquals("Starting Lightbuild execution: [//app:assemble]", started("app"))
    assertEquals("Starting Lightbuild execution: [...]", started("app-test"))
    assertEquals("Starting Lightbuild execution: [...]", started("app", "lib"))
  }

  @Test
  fun `an unknown task fails the build and rejects the promise`() {
    val (error, events) = run { project.service<LightbuildInvocationService>().execute(ExecutionMode.BUILD, listOf(TaskInfo("//app:nope", false, null))) }
    assertEquals("Unknown Lightbuild task: //app:nope", error?.message)
    val text = events.joinToString("\n")
    // The failed task's finish comes before the error output and the overall failed finish, in
    // exactly this order.
    assertTrue(text, "Task //app:nope FAILED (unknown task)\nFinishEvent: //app:nope [FAILED]\nOutputBuildEvent: Unknown Lightbuild task: //app:nope\nFinishEvent: failed [FAILED]" in text)
    // The last output event carries the error text on stderr.
    assertEquals(ProcessOutputType.STDERR, events.filterIsInstance<OutputBuildEventImpl>().last().outputType)
    // The build manager records the failure as its last result.
    assertEquals(BuildStatus.FAILED, project.getProjectSystem().getBuildManager().lastBuildResult.status)
  }

  @Test
  fun `a clean is published on the build topic as a clean`() {
    val modes = mutableListOf<BuildMode>()
    project.messageBus.connect().subscribe(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC, object : BuildListener {
      override fun buildStarted(mode: BuildMode) { modes += mode }
      override fun buildCompleted(result: BuildResult) { modes += result.mode }
    })
    // A CLEAN execution of the assemble task has to be published as CLEAN at both start and
    // completion, not as a compile.
    val (error, _) = run { project.service<LightbuildInvocationService>().execute(ExecutionMode.CLEAN, listOf(TaskInfo("//app:assemble", false, null))) }
    assertNull(error)
    assertEquals(listOf(BuildMode.CLEAN, BuildMode.CLEAN), modes)
  }
}
