/*
 * Runs Lightbuild tasks for a project on a pooled thread and reports progress through the IDE
 * build output, the bottom-bar progress and the project-system build topic. execute resolves the
 * SDK paths, gets an executor from a replaceable provider, sets up the listener and progress that
 * suit the mode, and then calls executeAsync, which returns at once. The worker thread settles the
 * returned promise later. Each output line goes to the optional listener and then to an output
 * filter tied to the same build id. On success or failure the worker finishes or fails the
 * progress, notifies the listener and settles the promise.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.extensions.logErrorToBuildOutput
import com.android.tools.idea.projectsystem.lightbuild.extensions.logToBuildOutput
import com.android.tools.idea.projectsystem.lightbuild.filters.LightbuildOutputFilter
import com.android.tools.idea.sdk.IdeSdks
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.progress.BuildProgress
import com.intellij.build.progress.BuildProgressDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.lume.android.cli.LumeAndroidCli
import org.lume.android.cli.LumeExecutor
import org.lume.ide.api.model.schema.TaskInfo
import java.io.File

/**
 * Service that invokes Lightbuild tasks based on the context in Android Studio.
 * Managed per-project.
 */
@Service(Service.Level.PROJECT)
class LightbuildInvocationService(val project: Project) {
  

  /**
   * Because this is an internal var, code in the same module can swap in another executor before
   * execute is called. The default builds the CLI from the project directory and the Lightbuild
   * SDK directory that execute derives.
   */
  internal var lightbuildExecutorProvider: (projectBasePath: String, sdkInstallDir: File, downloader: LightbuildSdkManagerDownloader) -> LumeExecutor =
    { projectBasePath, lightbuildSdkPath, downloader ->
      LumeAndroidCli(File(projectBasePath), lightbuildSdkPath, downloader, true).executor
    }

  /** Modes that support wildcard execution if tasks list is empty. */
  private val supportWildCardTask = setOf(
    ExecutionMode.BUILD,
    ExecutionMode.TEST,
    ExecutionMode.TEST_DEBUG,
    ExecutionMode.INSTRUMENTED_TEST_DEBUG
  )

  /**
   * Executes the specified execution mode and tasks asynchronously.
   *
   * @param mode The execution mode (BUILD, TEST, etc.)
   * @param tasks The list of tasks to execute.
   * @param outputListener Optional callback to receive raw output line events.
   */
  fun execute(mode: ExecutionMode, tasks: List<TaskInfo>, outputListener: ((String) -> Unit)? = null): Promise<ProjectTaskRunner.Result> {
    // Get Android SDK path
    val projectSystem = project.getProjectSystem()
    // This throws synchronously, before any promise exists, for any project whose system is not
    // Lightbuild.
    val lightbuildProjectSystem = projectSystem as? LightbuildProjectSystem ?: error("Not a Lightbuild project")
    // The IDE-configured SDK wins, and the SDK home from sync info is used only as a fallback.
    val androidSdkPath = IdeSdks.getInstance().androidSdkPath ?: lightbuildProjectSystem.syncInfo?.sdkInfo?.homePath
                        ?: error("Android SDK path not found")
    // For example, an SDK at /sdk gives /sdk/build/lightbuild.
    val lightbuildSdkPath = androidSdkPath.toPath().resolve("build").resolve("lightbuild").toFile()

    val buildView = project.getService(BuildViewManager::class.java)
    // The same id is used by the downloader's log lambda, the build descriptor, the output filter
    // and the worker's log calls, so all output of one run lands in one build entry.
    val buildId = "light-build-${System.currentTimeMillis()}"

    // Initialize Downloader and Executor
    val downloader = LightbuildSdkManagerDownloader { msg -> buildView.logToBuildOutput(buildId, msg) }
    // The !! throws if the project has no base path, and this happens before any build event is
    // published.
    val executor = lightbuildExecutorProvider(project.basePath!!, lightbuildSdkPath, downloader)

    // Setup ProjectSystem Notifiers and BuildListener
    val buildMode = when(mode) {
      // Only CLEAN maps to BuildMode.CLEAN. INSTRUMENTED_TEST_DEBUG falls to the else branch and
      // becomes COMPILE_OR_ASSEMBLE.
      ExecutionMode.BUILD -> ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
      ExecutionMode.TEST -> ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
      ExecutionMode.TEST_DEBUG -> ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
      ExecutionMode.CLEAN -> ProjectSystemBuildManager.BuildMode.CLEAN
      else -> ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE
    }

    // TEST and TEST_DEBUG get no publisher, so they send neither buildStarted nor buildCompleted.
    // INSTRUMENTED_TEST_DEBUG does publish.
    val publisher = if (mode != ExecutionMode.TEST && mode != ExecutionMode.TEST_DEBUG) {
      project.messageBus.syncPublisher(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC)
    } else null

    // This is sent on the calling thread before the worker starts, so listeners see the start
    // before the worker's buildCompleted.
    publisher?.buildStarted(buildMode)



    // Setup Build Progress tracking (Bottom Bar)
    val buildProgress = if ((mode != ExecutionMode.TEST && mode != ExecutionMode.TEST_DEBUG) ||
                            mode == ExecutionMode.INSTRUMENTED_TEST_DEBUG) {
      // Only TEST and TEST_DEBUG run without bottom-bar progress, because the first clause already
      // admits INSTRUMENTED_TEST_DEBUG.
      BuildViewManager.createBuildProgress(project)
    } else null

    val buildDescriptor = DefaultBuildDescriptor(buildId, "Lightbuild Execution", project.basePath!!, System.currentTimeMillis())

    // Instrumented debug runs keep the build tool window from opening when the build is added or
    // when it fails.
    if (mode == ExecutionMode.INSTRUMENTED_TEST_DEBUG) {
      buildDescriptor.activateToolWindowWhenFailed = false
      buildDescriptor.activateToolWindowWhenAdded = false
    }

    // Progress is started before the worker is launched, so the worker's finish or fail always
    // follows start.
    buildProgress?.start(object : BuildProgressDescriptor {
      override fun getTitle(): String = buildDescriptor.title
      override fun getBuildDescriptor(): DefaultBuildDescriptor = buildDescriptor
    })

    val result = AsyncPromise<ProjectTaskRunner.Result>()

    // Execute Asynchronous Task
    val filteredTasks = tasks.filterNot { it.task.contains("baselineProfiles") }
    // The list passed here has had every task whose name contains "baselineProfiles" removed. If
    // that empties the list, the wildcard rule in executeAsync may apply.
    executeAsync(executor, buildView, buildId, buildProgress, publisher, buildMode, mode, filteredTasks, outputListener, result)
    return result
  }

  /**
   * Executes the specified tasks asynchronously using the provided [LumeExecutor].
   */
  private fun executeAsync(
      executor: LumeExecutor,
      buildView: BuildViewManager,
      buildId: Any,
      buildProgress: BuildProgress<BuildProgressDescriptor>?,
      publisher: ProjectSystemBuildManager.BuildListener?,
      buildMode: ProjectSystemBuildManager.BuildMode,
      mode: ExecutionMode,
      tasks: List<TaskInfo>,
      outputListener: ((String) -> Unit)?,
      promise: AsyncPromise<ProjectTaskRunner.Result>
  ) {
    // Everything below runs off the calling thread. Exceptions thrown here end up in the promise
    // and do not reach execute's caller.
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        // An empty list in BUILD, TEST, TEST_DEBUG or INSTRUMENTED_TEST_DEBUG becomes ["..."].
        // CLEAN with an empty list passes the empty list on unchanged.
        val taskNames = if (tasks.isEmpty() && supportWildCardTask.contains(mode)) {
          listOf("...")
        } else {
          tasks.map { it.task }
        }
        buildView.logToBuildOutput(buildId, "Starting Lightbuild execution: $taskNames")
        val filter = LightbuildOutputFilter(buildId, buildView)

        // The raw line reaches the caller's listener before the filter handles it for the build
        // view.
        val logLine = { line: String ->
          outputListener?.invoke(line)
          filter.filter(line)
        }

        // TEST_DEBUG and INSTRUMENTED_TEST_DEBUG make the same executor call. They differ only in
        // the publisher, progress and tool-window setup done in execute.
        when (mode) {
          ExecutionMode.BUILD -> executor.build(taskNames, logLine)
          ExecutionMode.TEST -> executor.test(taskNames, logOutput = logLine)
          ExecutionMode.TEST_DEBUG -> executor.test(taskNames, debug = true, logOutput = logLine)
          ExecutionMode.INSTRUMENTED_TEST_DEBUG -> executor.test(taskNames, debug = true, logOutput = logLine)
          ExecutionMode.CLEAN -> executor.clean(taskNames, logOutput = logLine)
        }

        // This is reached only when the executor call returned without throwing.
        buildView.logToBuildOutput(buildId, "Lightbuild execution completed successfully.")
        buildProgress?.finish()
        publisher?.buildCompleted(ProjectSystemBuildManager.BuildResult(buildMode, ProjectSystemBuildManager.BuildStatus.SUCCESS))
        promise.setResult(TaskRunnerResults.SUCCESS)
      } catch (e: Exception) {
        // An exception without a message is logged as "Unknown error".
        val msg = e.message ?: "Unknown error"
        buildView.logErrorToBuildOutput(buildId, msg)
        buildProgress?.fail()
        publisher?.buildCompleted(ProjectSystemBuildManager.BuildResult(buildMode, ProjectSystemBuildManager.BuildStatus.FAILED))
        // The original exception goes into the promise, so callers see the real cause and not just
        // the logged message.
        promise.setError(e)
      }
    }
  }
}
