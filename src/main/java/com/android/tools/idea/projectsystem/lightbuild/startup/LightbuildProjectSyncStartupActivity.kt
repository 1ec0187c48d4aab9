/*
 * Prepares and keeps in sync a Lightbuild project when it starts up. It first makes sure
 * `local.properties` holds `sdk.dir`, then installs the schema validation sync listener. It also
 * subscribes to background file-system changes so that edits to `lightbuild.yaml` or
 * `project.lightbuild.yaml` files inside the project trigger a sync. It runs one startup sync if
 * no sync result is known yet. When that sync's future produces its result, the nested project
 * service's job is completed, which releases callers suspended in `await()`. While
 * `NEW_PROJECT_INITIALIZING_KEY` is true, both the listener and the startup sync do nothing.
 */
package com.android.tools.idea.projectsystem.lightbuild.startup

import com.android.tools.idea.concurrency.transform
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.projectsystem.lightbuild.validation.LightbuildSchemaValidationService
import com.android.tools.idea.sdk.IdeSdks
import com.google.common.util.concurrent.ListenableFuture
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.findOrCreateFile
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.warn
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import org.jetbrains.ide.PooledThreadExecutor
import org.jetbrains.kotlin.konan.properties.hasProperty
import java.nio.charset.StandardCharsets
import java.util.Properties

class LightbuildProjectSyncStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Projects using any other project system return here, so none of the setup below happens for
    // them.
    val projectSystem = ProjectSystemService.getInstance(project).projectSystem as? LightbuildProjectSystem ?: return
    val basePath = project.basePath ?: return
    attemptToEnsureLocalPropertiesExists(basePath)
    project.service<LightbuildSchemaValidationService>().installSyncListener()
    val syncManager = projectSystem.getSyncManager()
    project.messageBus.connect().subscribe(VirtualFileManager.VFS_CHANGES_BG, object : BulkFileListenerBackgroundable {
      override fun after(events: List<VFileEvent>) {
        // Checked on every batch, so file changes made while a new project is being set up trigger
        // no sync.
        if (project.getUserData(LightbuildSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY) == true) return
        for (event in events) {
          val file = event.file ?: continue
          if (file.name == "lightbuild.yaml" || file.name == "project.lightbuild.yaml") {
            // A matching file name alone is not enough; files outside the project's content are
            // ignored.
            if (ProjectFileIndex.getInstance(project).isInProject(file)) {
              syncManager.syncProject(LightbuildSyncFinishedEvent.Trigger.VFS_FILE_LISTENER)
              // One sync per batch, even when several matching files changed together.
              break
            }
          }
        }
      }
    })
    if (project.getUserData(LightbuildSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY) == true) return
    // Only an `UNKNOWN` last result starts a sync here; any earlier result means a sync already
    // ran.
    if (syncManager.lastSyncResult != ProjectSystemSyncManager.SyncResult.UNKNOWN) return
    val future: ListenableFuture<ProjectSystemSyncManager.SyncResult> = syncManager.syncProject(LightbuildSyncFinishedEvent.Trigger.STARTUP_ACTIVITY)
    // The job is completed on a pooled thread once the sync future yields its result, not when
    // `execute` returns.
    future.transform(PooledThreadExecutor.INSTANCE) {
      LightbuildProjectSyncStartupActivityService.getInstance(project).complete()
    }
  }

  /**
   * Obtains path to AndroidSdks, create `local.properties` file when it does not exist.
   */
  private suspend fun attemptToEnsureLocalPropertiesExists(basePath: String) {
    backgroundWriteAction {
      // If the base path is not found in the local file system, a warning is logged and no file is
      // created.
      val projectDirectory: VirtualFile = LocalFileSystem.getInstance().findFileByPath(basePath) ?: run {
        getLogger<LightbuildProjectSyncStartupActivity>().warn {
          "Failed to find project base path $basePath"
        }
        return@backgroundWriteAction
      }

      // A newly created file is empty, so loading it yields no properties and `sdk.dir` is written
      // below.
      val file: VirtualFile = projectDirectory.findOrCreateFile("local.properties")
      val localProperties = Properties().apply {
        try {
          file.inputStream.reader(StandardCharsets.UTF_8).use {
            load(it)
          }
        }
        catch (ex: Exception) {
          // When we fail to parse local.properties, we log a message and still go on.
          getLogger<LightbuildProjectSyncStartupActivity>().warn {
            "Failed to parse local.properties file $file due to $ex"
          }
        }
      }

      // An existing `sdk.dir` is kept and the file is not rewritten.
      if (!localProperties.hasProperty("sdk.dir")) {
        // Without a known Android SDK path the file is left as loaded.
        val sdkDir = IdeSdks.getInstance().androidSdkPath?.path ?: return@backgroundWriteAction // unknown sdk.dir, write nothing.
        localProperties["sdk.dir"] = sdkDir
        // `store` writes the joined header lines, then every loaded entry plus the new `sdk.dir`,
        // replacing the file's contents.
        file.getOutputStream(LightbuildProjectSyncStartupActivity::class.java).use { fileOutputStream ->
          localProperties.store(fileOutputStream,
                                     listOf(
                                       "# This file must *NOT* be checked into Version Control Systems,",
                                       "# as it contains information specific to your local configuration.",
                                       "",
                                       "# Location of the SDK. This is only used by Gradle.",
                                       "# For customization when using a Version Control System, please read the",
                                       "# header note.").joinToString(System.lineSeparator()))
        }
      }
    }
  }

  /**
   * Lets callers wait until the startup sync has finished.
   */
  @Service(Service.Level.PROJECT)
  internal class LightbuildProjectSyncStartupActivityService(project: Project) {
    /**
     * Starts incomplete, and `complete()` is its only completer here.
     */
    private val job: CompletableJob = Job()

    suspend fun await() {
      // Suspends until `complete()` has been called; it returns at once if that already happened.
      job.join()
    }

    fun complete(): Boolean {
      // Returns true only for the first call, because a job that is already completed stays
      // completed.
      return job.complete()
    }

    companion object {
      @JvmStatic
      fun getInstance(project: Project): LightbuildProjectSyncStartupActivityService {
        return project.service()
      }
    }
  }
}
