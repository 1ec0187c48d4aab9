// Stand-in for the host IDE's project task API: build tasks handed to registered com.intellij.projectTaskRunner runners.
package com.intellij.task

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

interface ProjectTask

class ModuleBuildTask(val module: Module) : ProjectTask {
  override fun toString() = "ModuleBuildTask(${module.name})"
}

interface ExecuteRunConfigurationTask : ProjectTask

class ProjectTaskContext

abstract class ProjectTaskRunner {
  interface Result {
    val isAborted: Boolean
    fun hasErrors(): Boolean
  }

  open fun canRun(projectTask: ProjectTask): Boolean = false
  open fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean = canRun(projectTask)
  abstract fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<Result>
}

object TaskRunnerResults {
  private class R(override val isAborted: Boolean, private val errors: Boolean, private val text: String) : ProjectTaskRunner.Result {
    override fun hasErrors() = errors
    override fun toString() = text
  }
  @JvmField val SUCCESS: ProjectTaskRunner.Result = R(false, false, "SUCCESS")
  @JvmField val FAILURE: ProjectTaskRunner.Result = R(false, true, "FAILURE")
  @JvmField val ABORTED: ProjectTaskRunner.Result = R(true, false, "ABORTED")
}

class ProjectTaskManager(val project: Project) {
  fun buildAllModules(): Promise<ProjectTaskRunner.Result> = build(*ModuleManager.getInstance(project).modules)

  fun build(vararg modules: Module): Promise<ProjectTaskRunner.Result> {
    val tasks = modules.map { ModuleBuildTask(it) }
    val context = ProjectTaskContext()
    // One runner must accept every task at once, or the promise fails; IntelliJ instead divides
    // the tasks among the runners that accept each one.
    val runner = EP.extensionList.firstOrNull { r -> tasks.all { r.canRun(project, it, context) } }
      ?: return AsyncPromise<ProjectTaskRunner.Result>().apply { setError(IllegalStateException("No project task runner accepts $tasks")) }
    return runner.run(project, context, *tasks.toTypedArray())
  }

  companion object {
    private val EP = ExtensionPointName<ProjectTaskRunner>("com.intellij.projectTaskRunner")
    @JvmStatic fun getInstance(project: Project): ProjectTaskManager = project.getService(ProjectTaskManager::class.java)
  }
}
