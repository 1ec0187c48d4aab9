/*
 * Syncs a Lightbuild project into the IDE. On a pooled thread it exports a SyncInfo model through
 * the IdeApi. Two independent callbacks on that result then run: one writes the model to a YAML
 * file, the other rebuilds the workspace model, SDK table, module data and run configurations.
 * syncProject chains these steps as futures and logs usage events when a sync is requested and
 * when it finishes. Results are stored in lastKnownSyncResult, whose setter publishes each
 * non-null value on the project sync topic. updateProjectState blocks its thread while the EDT
 * applies the changes under a write action.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.concurrency.addCallback
import com.android.tools.idea.concurrency.transform
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncReason
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.run.AndroidRunConfiguration
import com.android.tools.idea.run.AndroidRunConfigurationType
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent.Result
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent.Trigger
import com.google.wireless.android.sdk.stats.LightbuildSyncRequestedEvent
import com.intellij.compiler.options.CompileStepBeforeRun.MakeBeforeRunTask
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.ide.PooledThreadExecutor
import org.lume.ide.api.ExportOutputListener
import org.lume.ide.api.IdeApi
import org.lume.ide.api.model.dump.ModelExporter
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AppModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.SyncInfo

class LightbuildProjectSystemSyncManager(
    private val project: Project,
    private val projectSystem: LightbuildProjectSystem,
) : ProjectSystemSyncManager {
    private val LOG = Logger.getInstance(LightbuildProjectSystemSyncManager::class.java)

    /**
     * Null until the first sync succeeds; it is assigned on the EDT only after the workspace model
     * has been replaced.
     */
    var syncInfo: SyncInfo? = null

    // Every non-null result set here is also published to the sync topic.
    private var lastKnownSyncResult: SyncResult? = null
        set(value) {
            // The field changes before listeners are notified, so a getLastSyncResult() call made
            // from a listener returns the result being published.
            field = value
            value?.let { publishSyncResult(it) }
        }

    /**
     * Sync state is not tracked, so this and isSyncInProgress always report false.
     */
    override fun isSyncNeeded() = false

    override fun isSyncInProgress() = false

    override fun getLastSyncResult(): SyncResult {
        // UNKNOWN is returned until some sync attempt has stored a result, either success or a
        // failure from exportSyncInfo.
        return lastKnownSyncResult ?: SyncResult.UNKNOWN
    }

    /**
     * The request event carries the reason's stats value; the sync itself is then tagged with the
     * PROJECT_SYSTEM trigger.
     */
    override fun requestSyncProject(reason: SyncReason): ListenableFuture<SyncResult> {
        publishSyncRequested(reason)
        return syncProject(Trigger.PROJECT_SYSTEM)
    }

    fun syncProject(trigger: Trigger): ListenableFuture<SyncResult> {
        // Taken before the export starts, so every reported duration includes the export time.
        val syncStartTime = System.currentTimeMillis()

        val syncInfoFuture = exportSyncInfo()

        // The file write and the project-state update both hang off the same future, so writing
        // the file has no effect on the SyncResult; an export failure is only logged here.
        syncInfoFuture.addCallback(PooledThreadExecutor.INSTANCE, ::writeSyncInfoFile, LOG::error)

        // If the export fails, the failure carries through this transform, so updateProjectState
        // never runs.
        val projectStateFuture =
            syncInfoFuture.transform(PooledThreadExecutor.INSTANCE) { updateProjectState(it, syncStartTime) }

        // On success the finish event carries the SyncFinishedInfo; on any failure it gets null,
        // which publishSyncFinished records as FAILURE with a duration of -1.
        projectStateFuture.addCallback(
            PooledThreadExecutor.INSTANCE,
            { publishSyncFinished(trigger, it.second) },
            { publishSyncFinished(trigger, null) },
        )

        // Callers see only the SyncResult; the SyncFinishedInfo is used just for the usage event.
        return projectStateFuture.transform(PooledThreadExecutor.INSTANCE) { it.first }
    }

    /**
     * Blocks the calling thread twice: first in invokeAndWait while the EDT applies the changes,
     * then in deferred.get until a pooled thread has published SUCCESS to the sync listeners.
     */
    @VisibleForTesting
    fun updateProjectState(
        syncInfo: SyncInfo,
        syncStartTime: Long,
    ): Pair<SyncResult, SyncFinishedInfo> {
        // Entities are built into the Context's own storage outside any write action, so the EDT
        // work is limited to swapping them in.
        val entitiesContext = Context(project, syncInfo).also { context ->
            context.populateLibraryTable()
            context.populateModules()
        }

        val storage = entitiesContext.storage
        val deferred = SettableFuture.create<SyncResult>()

        ApplicationManager.getApplication().invokeAndWait {
            runWriteAction {
                populateSdkTable(project, syncInfo)

                // replaceBySource swaps in storage's entities only where the source is a
                // NonPersistentEntitySource, so entities from other sources stay as they are.
                project.workspaceModel.updateProjectModel("Lightbuild Sync") { builder ->
                    // Use storage here, not builder!
                    builder.replaceBySource(
                        sourceFilter = { it is NonPersistentEntitySource },
                        replaceWith = storage,
                    )
                }
            }

            // This runs after the write action but still on the EDT, so module data and run
            // configurations are updated against the new workspace model.
            this.syncInfo = syncInfo
            projectSystem.updateModuleData(syncInfo)
            createRunConfigurations(project, syncInfo)

            LOG.info("Lightbuild project sync total time: ${System.currentTimeMillis() - syncStartTime}ms")

            // Sync-topic listeners run on this pooled thread rather than the EDT. Because deferred
            // is completed only after the setter has published, the time logged below includes
            // listener time.
            ApplicationManager.getApplication().executeOnPooledThread {
                lastKnownSyncResult = SyncResult.SUCCESS
                deferred.set(SyncResult.SUCCESS)
            }
        }

        val syncResult = deferred.get()
        val duration = System.currentTimeMillis() - syncStartTime

        LOG.info("Lightbuild project sync (with SyncResult listeners) total time: ${duration}ms")

        // success is always true here; failures reach callers as exceptional futures, never as a
        // false flag.
        return syncResult to SyncFinishedInfo(true, syncInfo, duration)
    }

    /**
     * The returned future fails if basePath is null, if the export throws, or if no SyncInfo was
     * delivered. Each of these first stores FAILURE, which publishes it. A cancellation cancels
     * the future instead and stores nothing.
     */
    fun exportSyncInfo(): ListenableFuture<SyncInfo> {
        val syncInfoFuture: SettableFuture<SyncInfo> = SettableFuture.create()

        ApplicationManager.getApplication().executeOnPooledThread(
            Runnable {
                val basePath = project.basePath
                if (basePath == null) {
                    lastKnownSyncResult = SyncResult.FAILURE
                    syncInfoFuture.setException(
                        Throwable("Lightbuild project $project basePath not found")
                    )
                    return@Runnable
                }

                val exportOutputListener = LightbuildProjectSystemExportOutputListener()
                try {
                    IdeApi.create()
                        .openProject(Path.of(basePath), DefaultProblemReporter())
                        .export(exportOutputListener)
                } catch (t: ProcessCanceledException) {
                    // Cancelling stops the dependent transforms; the exception is rethrown because
                    // the platform requires ProcessCanceledException to propagate.
                    syncInfoFuture.cancel(true)
                    throw t
                } catch (t: Exception) {
                    lastKnownSyncResult = SyncResult.FAILURE
                    syncInfoFuture.setException(t)
                    return@Runnable
                }

                // Holds whatever the last onSyncInfoReady call delivered during export, or null if
                // it was never called.
                val syncInfo = exportOutputListener.syncInfo
                if (syncInfo == null) {
                    lastKnownSyncResult = SyncResult.FAILURE
                    syncInfoFuture.setException(
                        Throwable("Lightbuild sync info is null after export")
                    )
                    return@Runnable
                }

                syncInfoFuture.set(syncInfo)
            }
        )

        return syncInfoFuture
    }

    /** Writes the sync info to the IDEA project location, if set. */
    fun writeSyncInfoFile(syncInfo: SyncInfo?) {
        if (syncInfo == null) return
        val lightbuildSyncFile = LightbuildSyncFileUtils.getLightbuildSyncFile(project)
        // Only a warning; the null case falls through the let below, so nothing is written.
        if (lightbuildSyncFile == null) {
            LOG.warn("Lightbuild sync file location not found.")
        }
        lightbuildSyncFile?.let { lightbuildSync ->
            val syncDir = lightbuildSync.parentFile
            syncDir.mkdirs()
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // decides whether to continue.
            if (!syncDir.isDirectory) return@let

            // The YAML is written to a temp file in the same directory, then atomically moved, so
            // readers never see a half-written sync file.
            val tempFile = Files.createTempFile(syncDir.toPath(), "sync", "lightbuild").toFile()
            // On a write failure the temp file is removed and the exception propagates.
            try { ModelExporter.writeToYaml(syncInfo, tempFile) } catch (e: Exception) { tempFile.delete(); throw e }
            try {
                // If the move fails, the previous sync file is left unchanged and the temp copy is
                // discarded.
                Files.move(tempFile.toPath(), lightbuildSync.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch(e: Exception) {
                LOG.warn("Unable to move temporary Lightbuild sync file $tempFile to $lightbuildSync")
                tempFile.delete()
            }
        }
    }

    private fun publishSyncRequested(reason: SyncReason) {
        val syncRequestedEventProto = LightbuildSyncRequestedEvent.newBuilder().setTrigger(reason.forStats)
        val studioEventProto =
            AndroidStudioEvent.newBuilder()
                .setCategory(AndroidStudioEvent.EventCategory.PROJECT_SYSTEM)
                .setKind(AndroidStudioEvent.EventKind.LIGHTBUILD_SYNC_REQUESTED_EVENT)
                .setLightbuildSyncRequestedEvent(syncRequestedEventProto)

        UsageTracker.log(studioEventProto)
    }

    private fun publishSyncFinished(trigger: Trigger, result: SyncFinishedInfo?) {
        // A null result means the sync failed: the result is FAILURE, the duration is -1 and the
        // module and dependency counts stay unset.
        val success = result?.success ?: false
        val durationMs = result?.durationMs ?: -1L
        val resultEnum = if (success) Result.SUCCESS else Result.FAILURE

        val finishedEventProtoBuilder =
            LightbuildSyncFinishedEvent.newBuilder()
                .setTrigger(trigger)
                .setResult(resultEnum)
                .setTotalDurationMs(durationMs)

        if (result != null) {
            finishedEventProtoBuilder
                .setModulesCount(result.syncInfo.modules.size)
                .setDependenciesCount(result.syncInfo.libraries.size + result.syncInfo.androidLibraries.size)
        }

        val studioEventProto =
            AndroidStudioEvent.newBuilder()
                .setCategory(AndroidStudioEvent.EventCategory.PROJECT_SYSTEM)
                .setKind(AndroidStudioEvent.EventKind.LIGHTBUILD_SYNC_FINISHED_EVENT)
                .setLightbuildSyncFinishedEvent(finishedEventProtoBuilder)

        UsageTracker.log(studioEventProto)
    }

    private fun publishSyncResult(result: SyncResult) {
        // syncPublisher delivers to subscribers synchronously on the calling thread.
        project.messageBus.syncPublisher(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC).syncEnded(result)
    }

    private fun createRunConfigurations(project: Project, syncInfo: SyncInfo) {
        val runManager = RunManager.getInstance(project)
        val runType = AndroidRunConfigurationType.getInstance()
        val factory = runType.getFactory()

        // A module qualifies only if it is an app source-set module, no configuration already has
        // its name, and an IDE module has the same name. For example, app modules "a" and "b"
        // where "a" already has a configuration yield only "b".
        val appModulesWithoutConfig =
            syncInfo.modules
                .filter { module ->
                    module is SourceSetModuleInfo &&
                            module.platformInfo is AppModuleInfo &&
                            runManager.findConfigurationByName(module.name) == null
                }
                .mapNotNull { module ->
                    project.modules.firstOrNull { it.getName() == module.name }
                }

        for (module in appModulesWithoutConfig) {
            val settings: RunnerAndConfigurationSettings =
                runManager.createConfiguration(module.getName(), factory)
            val config = settings.getConfiguration() as AndroidRunConfiguration

            config.setModule(module)
            val makeTask = MakeBeforeRunTask()
            makeTask.setEnabled(true)
            // The enabled make step is appended, so any before-run tasks the factory already added
            // are kept.
            config.setBeforeRunTasks(config.getBeforeRunTasks() + makeTask)

            runManager.addConfiguration(settings)
        }

        // Selects the configuration named after the first app module in syncInfo order, whether it
        // already existed or was just created.
        val appModuleName =
            syncInfo.modules
                .firstOrNull { module -> module is SourceSetModuleInfo && module.platformInfo is AppModuleInfo }
                ?.name
        if (appModuleName != null) {
            val selected = runManager.findConfigurationByName(appModuleName)
            if (selected != null) {
                runManager.setSelectedConfiguration(selected)
            }
        }
    }

    private class LightbuildProjectSystemExportOutputListener : ExportOutputListener {
        var syncInfo: SyncInfo? = null

        /**
         * sameAsPartialSyncInfo is ignored, and each later call overwrites the stored value.
         */
        override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
            this.syncInfo = syncInfo
        }
    }

    /**
     * Every module becomes a JAVA_MODULE entity with the Context's entitySource. It is added to
     * storage only after its sources, dependencies and Android and Kotlin facets have been
     * attached.
     */
    private fun Context.populateModules() {
        syncInfo.modules.forEach { moduleInfo ->
            val module =
                ModuleEntity(moduleInfo.name, emptyList(), entitySource) {
                    type = ModuleTypeId("JAVA_MODULE")
                }

            populateSources(moduleInfo, module)
            populateDependencies(moduleInfo, module)
            populateAndroidFacet(moduleInfo, module)
            populateKotlinFacet(moduleInfo, module, syncInfo.projectLevelKotlinInfo)

            storage.addEntity(module)
        }
    }


    /**
     * Built only after the project state has been applied, so success is true in every instance
     * created in this class.
     */
    data class SyncFinishedInfo(val success: Boolean, val syncInfo: SyncInfo, val durationMs: Long)
}
