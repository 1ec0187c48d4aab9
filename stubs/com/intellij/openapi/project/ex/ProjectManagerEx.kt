// Stand-in for the host IDE's project manager: opens projects and runs the registered startup activities.
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException

abstract class ProjectManagerEx : ProjectManager() {
  abstract fun newProject(file: Path, options: OpenProjectTask): Project?

  abstract suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project?

  companion object {
    @JvmStatic fun getInstanceEx(): ProjectManagerEx = ProjectManagerImpl
  }
}

private object ProjectManagerImpl : ProjectManagerEx() {
  private val open = CopyOnWriteArrayList<Project>()
  private val default by lazy { ProjectImpl(null, "Default") }

  override fun getDefaultProject(): Project = default
  override fun getOpenProjects(): Array<Project> = open.toTypedArray()

  override fun closeAndDispose(project: Project): Boolean {
    open.remove(project)
    Disposer.dispose(project)
    // Always reports success and offers no save or veto step, unlike the IDE's project manager.
    return true
  }

  override fun newProject(file: Path, options: OpenProjectTask): Project? =
    ProjectImpl(file, options.projectName ?: file.toAbsolutePath().normalize().fileName.toString()).also { options.beforeOpen?.invoke(it) }

  override suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
    val dir = projectStoreBaseDir.toAbsolutePath().normalize()
    open.firstOrNull { it.basePath == dir.toString() }?.let { return it }
    options.projectToClose?.let { closeAndDispose(it) }
    val project = newProject(dir, options)!!
    open += project
    // Startup activities run inline, one after another, before the project is returned, unlike the
    // IDE, which runs them after opening in the background.
    for (activity in PluginDescriptors.extensions<ProjectActivity>("com.intellij.postStartupActivity")) {
      try {
        activity.execute(project)
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        Logger.getInstance(ProjectManagerEx::class.java).error("Startup activity ${activity.javaClass.name} failed", t)
      }
    }
    return project
  }
}
