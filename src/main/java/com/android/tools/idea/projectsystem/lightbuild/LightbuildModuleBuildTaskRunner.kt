/*
 * Runs module builds for projects whose project system is LightbuildProjectSystem. For each
 * module, run picks from its non-test tasks, preferring those whose output is the app's APK. It
 * then hands the result to LightbuildInvocationService in BUILD mode.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.utils.FileUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.task.ExecuteRunConfigurationTask
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import org.jetbrains.concurrency.Promise
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo

/**
 * A task runner responsible for building and running modules in the lightbuild system.
 *
 * This class extends the [ProjectTaskRunner] and provides functionality to handle module
 * build tasks and execution configuration tasks.
 */
class LightbuildModuleBuildTaskRunner : ProjectTaskRunner() {

  /**
   * Always refuses; accepting a task depends on the project-aware overload below.
   */
  override fun canRun(projectTask: ProjectTask): Boolean {
    return false
  }

  override fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean {
    val projectSystem = ProjectSystemUtil.getProjectSystem(project)

    if (projectSystem !is LightbuildProjectSystem) {
      return false
    }

    return projectTask is ModuleBuildTask || projectTask is ExecuteRunConfigurationTask
  }

  override fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<ProjectTaskRunner.Result> {
    // The cast relies on canRun having confirmed the project system, and it throws for any other
    // system.
    val projectSystem = ProjectSystemUtil.getProjectSystem(project) as LightbuildProjectSystem

    // Run-configuration tasks pass canRun but add no modules here. distinct keeps a module named
    // by several tasks from being built twice.
    val modules = tasks
      .filterIsInstance<ModuleBuildTask>()
      .map { it.module }
      .distinct()

    // Modules whose info is not SourceSetModuleInfo contribute no tasks.
    val buildTasks = modules.flatMap { module ->
      val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo
                       ?: return@flatMap emptyList()

      val nonTestTasks = moduleInfo.taskInfoList.filter { !it.isTest }

      val androidInfo = moduleInfo.platformInfo as? AndroidPlatformInfo.AppModuleInfo

      // Modules without AppModuleInfo or without an apkPath contribute every non-test task.
      val apkPath = androidInfo?.apkPath ?: return@flatMap nonTestTasks

      // Example: with apkPath app.apk, task A writing app.apk and task B writing lib.jar leave
      // only A. If no task's output matches, all non-test tasks are kept.
      nonTestTasks.filter { task ->
        val outputFilePath = task.outputFilePath

        outputFilePath != null && FileUtils.isSameFile(apkPath, outputFilePath)
      }.ifEmpty { nonTestTasks }
    }

    // More than one build task is not supported; nothing is executed in that case.
    val filteredBuildTasks = if (buildTasks.size > 1) {
      emptyList()
    } else {
      buildTasks
    }

    return project.service<LightbuildInvocationService>().execute(ExecutionMode.BUILD, filteredBuildTasks)
  }
}
