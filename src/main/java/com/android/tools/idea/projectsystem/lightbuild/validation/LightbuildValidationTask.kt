/*
 * Runs in the background to check the project's lightbuild YAML files. It parses the project file
 * and every discovered module file in strict mode, and adds a warning for Android application
 * modules that hold java or kotlin source folders, all into one ValidationProblemReporter.
 * Problems that resolve to a file are handed to LightbuildSchemaValidationService on the UI
 * thread. If there are errors or warnings, it also raises one notification with navigation
 * actions.
 */
package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.io.File
import kotlin.math.max
import org.lume.cli.api.YamlParser

/**
 * The false passed to Task.Backgroundable makes the task not cancellable, so run goes to the end
 * once started.
 */
class LightbuildValidationTask(
    project: Project,
) : Task.Backgroundable(project, "Validating lightbuild schema", false) {
    override fun run(indicator: ProgressIndicator) {
        // Without a base path nothing is validated, no notification is shown and the service is
        // not updated.
        val basePath = project.basePath ?: return
        val projectDir = File(basePath)
        val reporter = ValidationProblemReporter()
        
        // The project-level file is optional; when it is absent, only module files are checked.
        val projectFile = File(projectDir, "project.lightbuild.yaml")
        if (projectFile.exists()) {
            // Only the first component of the parse result is used; parse problems go straight
            // into reporter.
            val (projConfig) = YamlParser.parseProject(projectFile, reporter, strict = true)
            val lumeVersion = projConfig.lume?.version
            reportIfVersionIsTooNew(lumeVersion, reporter, projectFile)
        }

        // Discovery problems also go to reporter; a discovered directory without lightbuild.yaml
        // is skipped silently.
        val moduleDirs = YamlParser.discoverModuleDirs(projectDir, reporter)
        
        for (modDir in moduleDirs) {
            val moduleFile = File(modDir, "lightbuild.yaml")
            if (moduleFile.exists()) {
                val (config) = YamlParser.parseModule(moduleFile, reporter, true)
                if (config.platform == "android" && config.type == "application") {
                    val srcDir = modDir.resolve("src")
                    // True only if src is a directory with a child directory holding a java or
                    // kotlin entry; a null listFiles result makes null == true false, so no
                    // warning.
                    val hasSources = srcDir.isDirectory && srcDir.listFiles()?.any { ssDir ->
                        ssDir.isDirectory && (ssDir.resolve("java").exists() || ssDir.resolve("kotlin").exists())
                    } == true
                    
                    if (hasSources) {
                        reporter.report(
                            id = "InvalidConfiguration",
                            severity = Severity.WARNING,
                            message = "App modules are not supposed to contain sources. Found source directory in application module at ${modDir.absolutePath}",
                            location = ProblemLocation(moduleFile),
                        )
                    }
                }
            }
        }
        
        // Problems of any other severity still reach the problems view but never the notification.
        val errors = reporter.problems.filter { it.severity == Severity.ERROR }
        val warnings = reporter.problems.filter { it.severity == Severity.WARNING }
        
        // Notify the service for the IDE's Problems View unconditionally
        val service = project.getService(LightbuildSchemaValidationService::class.java)
        val lightbuildProblems = reporter.problems.mapNotNull { problem ->
            val location = problem.location ?: return@mapNotNull null
            val vFile = LocalFileSystem.getInstance().findFileByIoFile(location.file) ?: return@mapNotNull null
            LightbuildValidationProblem(
                service,
                problem.message,
                vFile,
                max(0, location.startLine - 1),
                max(0, location.startColumn - 1),
                problem.severity
            )
        }
        
        // run executes off the UI thread, so the update is posted there, and it is posted even
        // when the list is empty.
        ApplicationManager.getApplication().invokeLater {
            service.updateAllProblems(lightbuildProblems)
        }

        // With errors, the notification lists errors first and then warnings, so 2 errors and 3
        // warnings give "Found 5 issues".
        if (errors.isNotEmpty()) {
            showNotification(project, errors + warnings, NotificationType.ERROR)
        } else if (warnings.isNotEmpty()) {
            showNotification(project, warnings, NotificationType.WARNING)
        }
    }

    private fun showNotification(
        project: Project,
        issues: List<ValidationProblem>,
        type: NotificationType,
    ) {
        val notification = NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification(
                "Lightbuild configuration issues found",
                "Found ${issues.size} issues in Lightbuild yaml files",
                type,
            )
            
        // The first issue with a location, which can be a warning when there are no errors or no
        // error has a location.
        val firstError = issues.firstOrNull { it.location != null }

        // Opens and focuses an editor at the problem's line and column minus one; does nothing if
        // the problem, its location or the file is null.
        fun showLocation(problem: ValidationProblem?) {
            if (problem != null) {
                val location = problem.location
                if (location != null) {
                    val vFile = LocalFileSystem.getInstance().findFileByIoFile(location.file)
                    if (vFile != null) {
                        val descriptor =
                            OpenFileDescriptor(
                                project,
                                vFile,
                                (location.startLine - 1),
                                (location.startColumn - 1),
                            )
                        FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
                    }
                }
            }
        }
        
        // Added only when some issue has a location, so the action always has somewhere to go.
        if (firstError != null) {
            notification.addAction(object : NotificationAction("Jump to first error") {
                override fun actionPerformed(
                    e: AnActionEvent,
                    n: Notification,
                ) {
                    showLocation(firstError)
                    n.expire()
                }
            })
        }
        
        // Per-issue actions from the reporter's detail1 come after the jump action, in issue
        // order.
        for (issue in issues) {
            val action = issue.notificationAction
            if (action != null) {
                notification.addAction(action)
            }
        }
        
        // Always added; it also jumps to firstError (a no-op when null) and shows the tool window
        // only if one with that id exists.
        notification.addAction(object : NotificationAction("Open problems view") {
            override fun actionPerformed(
                e: AnActionEvent,
                n: Notification,
            ) {
                showLocation(firstError)
                ToolWindowManager.getInstance(project).getToolWindow("Problems View")?.show()
                n.expire()
            }
        })

        notification.notify(project)
    }
}
