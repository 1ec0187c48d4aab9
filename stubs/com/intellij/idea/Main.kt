// Stand-in for the host IDE's launcher: it loads the plug-in descriptor, does what the IDE would do for one user action and prints what the IDE would show.
package com.intellij.idea

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.execution.RunManager
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationStarter
import java.util.concurrent.ThreadPoolExecutor
import org.jetbrains.ide.PooledThreadExecutor
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.projectImport.ProjectOpenProcessor
import com.intellij.project.stateStore
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Unlike the IDE's Main, which starts the full application and its UI, main here runs an app
 * starter only when its registered id equals the first argument. Otherwise it runs one verb,
 * prints what the IDE would show and exits with that verb's code.
 */
object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    val starter = args.firstOrNull()?.let { id -> starters()[id] }
    if (starter != null) return starter.main(args.toList())
    val code = run(args.toList(), System.out)
    System.out.flush()
    exitProcess(code)
  }

  private fun starters(): Map<String, ApplicationStarter> =
    PluginDescriptors.registrations("com.intellij.appStarter").zip(PluginDescriptors.extensions<ApplicationStarter>("com.intellij.appStarter"))
      .associate { (attrs, starter) -> attrs.getValue("id") to starter }

  /** Runs one verb and returns the exit code; what the IDE would show goes to [out]. */
  fun run(args: List<String>, out: PrintStream): Int {
    val verb = args.firstOrNull()
    val rest = args.drop(1)
    return when (verb) {
      "open" -> { open(rest.single(), out); 0 }
      "build" -> buildVerb(rest, out)
      "test" -> testVerb(rest, out)
      "run" -> runVerb(rest, out)
      "inspect" -> inspectVerb(rest, out)
      "annotate" -> annotateVerb(rest, out)
      "complete" -> completeVerb(rest, out)
      "schema" -> schemaVerb(rest, out)
      "new-project" -> newProjectVerb(rest, out)
      "preview" -> previewVerb(rest, out)
      "assistant" -> assistantVerb(rest, out)
      else -> { out.println("usage: open DIR | build DIR MODULE... | test DIR FILE:LINE [--debug] | run DIR CONFIG | inspect DIR FILE [--fix N] | annotate DIR FILE | complete DIR FILE:LINE:COL | schema DIR FILE | new-project DIR NAME PACKAGE | preview DIR MODULE FILE | assistant DIR | <app starter id> ARGS..."); 2 }
    }
  }

  /**
   * Unlike the IDE, which returns while sync runs in the background, open waits for a sync result
   * for at most 60 seconds, then waits for idle, and only then prints the project.
   */
  fun open(dir: String, out: PrintStream): Project {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(dir).absoluteFile) ?: error("No such folder: $dir")
    val processor = PluginDescriptors.extensions<ProjectOpenProcessor>("com.intellij.projectOpenProcessor").firstOrNull { it.canOpenProject(file) }
    val project = runBlocking {
      processor?.openProjectAsync(file, null, false)
        ?: ProjectManagerEx.getInstanceEx().openProjectAsync(file.toNioPath(), OpenProjectTask {})
    } ?: error("The project was not opened")
    out.println("Opened ${project.name} with ${processor?.name ?: "the plain project opener"}")
    val syncResult = waitForSync(project)
    printProject(project, syncResult, out)
    return project
  }

  /** Opens [dir] without printing and finds [path] in it, relative to the project or absolute. */
  fun openFile(dir: String, path: String): Pair<Project, VirtualFile> {
    val project = open(dir, PrintStream(OutputStream.nullOutputStream()))
    val io = File(path).takeIf { it.isAbsolute } ?: File(project.basePath, path)
    return project to (LocalFileSystem.getInstance().refreshAndFindFileByIoFile(io) ?: error("No such file: $io"))
  }

  fun waitForSync(project: Project): ProjectSystemSyncManager.SyncResult {
    val syncManager = project.getProjectSystem().getSyncManager()
    val deadline = System.currentTimeMillis() + 60_000
    val synced = project.getProjectSystem().javaClass.simpleName != "DefaultProjectSystem"
    while (synced && syncManager.getLastSyncResult() == ProjectSystemSyncManager.SyncResult.UNKNOWN && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
    }
    waitForIdle()
    return syncManager.getLastSyncResult()
  }

  /** Waits until the EDT and the background pools have no work left. */
  fun waitForIdle() {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val pooled = PooledThreadExecutor.INSTANCE as ThreadPoolExecutor
    var quiet = 0
    while (quiet < 3) {
      app.invokeAndWait {}
      quiet = if (app.isPoolBusy || pooled.activeCount > 0) 0 else quiet + 1
      Thread.sleep(20)
    }
  }

  private fun printProject(project: Project, syncResult: ProjectSystemSyncManager.SyncResult, out: PrintStream) {
    out.println("Project system: ${project.getProjectSystem().javaClass.simpleName}")
    out.println("Sync result: $syncResult")
    val snapshot = project.workspaceModel.currentSnapshot
    val entities = snapshot.entities(ModuleEntity::class.java).associateBy { it.name }
    for (module in ModuleManager.getInstance(project).getModules()) {
      val roots = ModuleRootManager.getInstance(module)
      out.println("Module ${module.name}")
      val entity = entities[module.name] ?: continue
      entity.contentRoots.forEach { root ->
        out.println("  content root ${root.url.url}")
        root.sourceRoots.forEach { out.println("    source root ${it.url.url} (${it.rootTypeId.name})") }
      }
      entity.facets.forEach { out.println("  facet ${it.name} (${it.typeId.name}) ${it.configurationXmlTag.orEmpty().replace(Regex("\\s+"), " ")}") }
      out.println("  dependencies: ${roots.orderEntries.joinToString()}")
    }
    snapshot.entities(LibraryEntity::class.java).forEach { lib ->
      out.println("Library ${lib.name}: ${lib.roots.joinToString { it.url.url }}")
    }
    val runManager = RunManager.getInstance(project)
    runManager.allSettings.forEach { out.println("Run configuration ${it.name}") }
    out.println("Selected run configuration: ${runManager.getSelectedConfiguration()?.name}")
    project.stateStore.directoryStorePath?.toFile()?.list()?.sorted()?.let { out.println("Files in .idea: ${it.joinToString()}") }
    printProblemsView(project, out)
    NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, project).forEach {
      out.println("Notification: $it")
    }
  }
}
