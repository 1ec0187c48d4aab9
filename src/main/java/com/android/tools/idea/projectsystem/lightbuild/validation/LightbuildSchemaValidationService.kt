/*
 * Holds Lightbuild validation problems per file and publishes them to the Problems view. It also
 * validates single YAML files. updateAllProblems replaces the whole map, and updateProblemsForFile
 * replaces one file's entry. Both hold the map's lock while telling ProblemsCollector which
 * problems disappeared and which appeared, so the view and the map change together. validateFile
 * parses the text with YamlParser and runs extra checks on top. It then converts the reporter's
 * one-based locations into zero-based LightbuildValidationProblem values. Validation after sync
 * happens only once installSyncListener has been called.
 */
package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.idea.projectsystem.PROJECT_SYSTEM_SYNC_TOPIC
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.intellij.analysis.problemsView.ProblemsCollector
import com.intellij.analysis.problemsView.ProblemsProvider
import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.VersionComparatorUtil
import org.lume.cli.api.YamlParser
import java.io.File

/**
 * Project-level service responsible for providing schema validation for Lightbuild
 * files.
 *
 * This service also provides problems to the Problems View.
 */
@Service(Service.Level.PROJECT)
class LightbuildSchemaValidationService(override val project: Project) : ProblemsProvider {

  /**
   * Return the currently detected problems in the project.
   */
  val currentProblems: List<LightbuildValidationProblem>
    get() = synchronized(problemsByFile) {
      // This locks the same map the updaters lock, so it never returns a half-applied update. The
      // JVM monitor is reentrant, so calling it from updateAllProblems does not deadlock.
      problemsByFile.values.flatten()
    }

  /**
   * Neither update path stores an empty list: updateProblemsForFile removes the key instead, and
   * groupBy only creates keys that have problems.
   */
  private val problemsByFile = mutableMapOf<VirtualFile, List<LightbuildValidationProblem>>()

  /**
   * Subscribe to Sync events and queue a [LightbuildValidationTask] when Sync finishes.
   */
  fun installSyncListener() {
    // Passing this as the parent disposable drops the subscription when the service is disposed.
    project.messageBus.connect(this).subscribe(
      PROJECT_SYSTEM_SYNC_TOPIC,
      object : ProjectSystemSyncManager.SyncResultListener {
        override fun syncEnded(result: ProjectSystemSyncManager.SyncResult) {
          enqueueValidationTask()
        }
      })
  }

  /**
   * Queue up a task to run validation on the Lightbuild files in the project.
   */
  fun enqueueValidationTask() {
    // For any other project system, the end of a sync triggers no validation.
    if (project.getProjectSystem() is LightbuildProjectSystem) {
      LightbuildValidationTask(project).queue()
    }
  }

  /**
   * Replaces all problems, updating the data returned by [currentProblems].
   */
  fun updateAllProblems(newProblems: List<LightbuildValidationProblem>) {
    val problemsCollector = ProblemsCollector.getInstance(project)
    synchronized(problemsByFile) {
      // Every old problem is withdrawn from the view before the map is cleared, so stale entries
      // do not stay listed.
      for (problem in currentProblems) {
        problemsCollector.problemDisappeared(problem)
      }
      problemsByFile.clear()
      // groupBy keeps the input order of problems within each file.
      newProblems.groupBy { it.file }.forEach { (file, probs) -> problemsByFile[file] = probs }
      for (problem in newProblems) {
        problemsCollector.problemAppeared(problem)
      }
    }
  }

  /**
   * Called by [LightbuildExternalAnnotator] to update problems for a single file.
   */
  fun updateProblemsForFile(file: VirtualFile, newProblems: List<LightbuildValidationProblem>) {
    val problemsCollector = ProblemsCollector.getInstance(project)
    synchronized(problemsByFile) {
      // The file's old problems are withdrawn even when the new list is empty, which clears that
      // file from the view.
      problemsByFile[file]?.forEach { problemsCollector.problemDisappeared(it) }
      if (newProblems.isEmpty()) {
        problemsByFile.remove(file)
      } else {
        problemsByFile[file] = newProblems
        newProblems.forEach { problemsCollector.problemAppeared(it) }
      }
    }
  }

  /**
   * Performs schema validation on a single Lightbuild YAML file.
   */
  fun validateFile(vFile: VirtualFile, yamlText: String): List<LightbuildValidationProblem> {
    val collectingReporter = ValidationProblemReporter()
    // This File only supplies the problem location and, for modules, the parent directory; the
    // contents come from yamlText.
    val validationFile = File(vFile.path)
    try {
      if (vFile.name == "project.lightbuild.yaml") {
        val (projectConfig) = YamlParser.parseProject(
          yamlText, validationFile, collectingReporter = collectingReporter, collectDiagnostics = true
        )
        // The version check runs only for the project file.
        reportIfVersionIsTooNew(projectConfig.lume?.version, collectingReporter, validationFile)
      } else if (vFile.name == "lightbuild.yaml") {
        val (moduleConfig) = YamlParser.parseModule(yamlText, validationFile, collectingReporter, true)
        if (moduleConfig.platform == "android" && moduleConfig.type == "application") {
          val moduleDir = validationFile.parentFile
          if (moduleDir != null) {
            val srcDir = File(moduleDir, "src")
            // hasSources is true when some direct subdirectory of src contains a java or kotlin
            // entry, for example src/main/kotlin. A null listFiles result gives false through the
            // == true check.
            val hasSources = srcDir.isDirectory && srcDir.listFiles()?.any { ssDir ->
              ssDir.isDirectory && (ssDir.resolve("java").exists() || ssDir.resolve("kotlin").exists())
            } == true
            if (hasSources) {
              collectingReporter.report(
                "InvalidConfiguration",
                Severity.WARNING,
                "App modules are not supposed to contain sources. Found source directory in application module at ${moduleDir.absolutePath}",
                location = ProblemLocation(validationFile)
              )
            }
          }
        }
      }
    } catch (t: Throwable) {
      // Any throwable raised while parsing or checking becomes a single ERROR problem at the file,
      // so the caller still gets a list.
      collectingReporter.report(
        "IdeModelError",
        Severity.ERROR,
        "Unexpected error during validation: ${t.message}",
        cause = t,
        location = ProblemLocation(validationFile)
      )
    }

    return collectingReporter.problems.mapNotNull { lightbuildProblem ->
      val location = lightbuildProblem.location ?: return@mapNotNull null
      val platformFile = LocalFileSystem.getInstance().findFileByIoFile(location.file) ?: return@mapNotNull null
      LightbuildValidationProblem(
        provider = this,
        text = lightbuildProblem.message,
        file = platformFile,
        line = maxOf(0, location.startLine - 1),
        column = maxOf(0, location.startColumn - 1),
        severity = lightbuildProblem.severity
      )
    }
  }
}

/**
 * Nothing is reported for a null version or one that compares at or below the hard-coded supported
 * version. A newer version adds an ERROR carrying a notification action that opens a web page and
 * expires the notification.
 */
internal fun reportIfVersionIsTooNew(version: String?, reporter: ProblemReporter, file: File) {
  if (version == null) return
  if (VersionComparatorUtil.compare(version, "0.0.10-alpha01") <= 0) return

  val updateAction = object : NotificationAction("Update Android Studio") {
    override fun actionPerformed(event: AnActionEvent, notification: Notification) {
      BrowserUtil.browse("https://developer.android.com/studio")
      notification.expire()
    }
  }

  reporter.report(
    "InvalidConfiguration",
    Severity.ERROR,
    "This project requires Lightbuild version $version, but the current Android Studio only supports up to 0.0.10-alpha01. Please update Android Studio.",
    location = ProblemLocation(file),
    detail1 = updateAction
  )
}
