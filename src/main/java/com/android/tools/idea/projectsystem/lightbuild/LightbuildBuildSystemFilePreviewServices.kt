/*
 * Supplies preview-rendering, build and live-edit hooks for the Lightbuild project system. Build
 * targets wrap a module. Status queries and compile requests go to each project's build manager.
 * Rendering reads class files from the module's source sets and library jars from the sync info,
 * cached until the next sync. Live edit gets empty or fixed answers. The build-listener bridge
 * relays project-system build events to the preview listener on the UI thread, pairing each start
 * with a future that the following completion fills.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.annotations.concurrency.AnyThread
import com.android.tools.idea.projectsystem.ClassContent
import com.android.tools.idea.projectsystem.ClassFileFinder
import com.android.tools.idea.projectsystem.ProjectSyncModificationTracker
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.projectsystem.SourceSetModuleClassFileFinder
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices
import com.android.tools.idea.run.deployment.liveedit.tokens.DesugarConfigs
import com.android.tools.idea.util.findAndroidModule
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.ui.AppUIUtil
import java.nio.file.Path
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtFile
import org.lume.ide.api.model.schema.DependencyInfo

/**
 * Lightbuild implementation of [BuildSystemFilePreviewServices].
 */
class LightbuildBuildSystemFilePreviewServices :
    BuildSystemFilePreviewServices<LightbuildProjectSystem, LightbuildBuildTargetReference>, LightbuildToken {

  override val buildTargets: BuildSystemFilePreviewServices.BuildTargets = object : BuildSystemFilePreviewServices.BuildTargets {
    // The target file is ignored; the reference wraps the module's Android module, or the module
    // itself when findAndroidModule returns null.
    override fun from(module: Module, targetFile: VirtualFile): BuildTargetReference =
        LightbuildBuildTargetReference(module.findAndroidModule() ?: module)
  }

  override val buildServices: BuildSystemFilePreviewServices.BuildServices<LightbuildBuildTargetReference> =
      object : BuildSystemFilePreviewServices.BuildServices<LightbuildBuildTargetReference> {
        // Reports the status of the whole project's last build, not of this particular target.
        override fun getLastCompileStatus(buildTarget: LightbuildBuildTargetReference): ProjectSystemBuildManager.BuildStatus =
            buildTarget.getProject().getProjectSystem().getBuildManager().lastBuildResult.status

        // Projects are de-duplicated so each is compiled once. For example, three targets spread
        // over two projects give two compileProject calls.
        override fun buildArtifacts(buildTargets: Collection<LightbuildBuildTargetReference>) {
          buildTargets
            .map { it.module.project }
            .distinct()
            .forEach { project -> project.getProjectSystem().getBuildManager().compileProject() }
        }
      }

  override fun isApplicable(buildTargetReference: BuildTargetReference): Boolean =
      buildTargetReference is LightbuildBuildTargetReference

  override fun getRenderingServices(buildTargetReference: LightbuildBuildTargetReference): BuildSystemFilePreviewServices.RenderingServices =
      object : BuildSystemFilePreviewServices.RenderingServices {
        // A new finder is built on every read, and it excludes test classes.
        override val classFileFinder: ClassFileFinder
          get() = SourceSetModuleClassFileFinder.createWithoutTests(
            buildTargetReference.module
          )

        override val externalLibraries: Iterable<Path>
          get() {
            // A disposed module yields an empty list without touching the cache.
            val module =
                buildTargetReference.moduleIfNotDisposed
                    ?: return emptyList()
            val manager = CachedValuesManager.getManager(module.project)
            // The result is cached per module and recomputed once ProjectSyncModificationTracker
            // changes, so a new sync refreshes the library list.
            return manager.getCachedValue(module) {
              val project = module.project
              CachedValueProvider.Result
                  .create(
                    computeExternalLibraries(project, module),
                    ProjectSyncModificationTracker.getInstance(project)
                  )
            }
          }
      }

  override fun getApplicationLiveEditServices(buildTargetReference: LightbuildBuildTargetReference):
      ApplicationLiveEditServices = object : ApplicationLiveEditServices {
    // Live edit gets no compilation dependencies or class content, a fresh empty compiler
    // configuration and desugar configs reported as not known.
    override fun getCompilationDependencies(file: PsiFile): ApplicationLiveEditServices.CompilationDependencies? =
        null

    override fun getClassContent(file: VirtualFile, className: String): ClassContent? = null

    override fun getKotlinCompilerConfiguration(ktFile: KtFile): CompilerConfiguration =
        CompilerConfiguration()

    override fun getDesugarConfigs(): DesugarConfigs =
        DesugarConfigs.NotKnown("Not supported")

    // Returns the same literal regardless of project or target.
    override fun getRuntimeVersionString(): String =
        "1.1.0-alpha02"
  }

  override fun subscribeBuildListener(project: Project, parentDisposable: Disposable, listener: BuildSystemFilePreviewServices.BuildListener) {
    // Shared by both callbacks of this subscription; it is only read or written inside
    // invokeLaterIfProjectAlive blocks.
    var currentResultFuture: SettableFuture<BuildSystemFilePreviewServices.BuildListener.BuildResult>? = null
    // Binding the connection to parentDisposable ends the subscription when that disposable is
    // disposed.
    val connection = project.messageBus.connect(parentDisposable)
    connection.subscribe(
        ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC,
        object : ProjectSystemBuildManager.BuildListener {
          @AnyThread
          override fun buildStarted(mode: ProjectSystemBuildManager.BuildMode) {
            // CLEAN maps to CLEAN; COMPILE_OR_ASSEMBLE and every other mode map to COMPILE.
            val translatedMode = when (mode) {
              ProjectSystemBuildManager.BuildMode.CLEAN -> BuildSystemFilePreviewServices.BuildListener.BuildMode.CLEAN
              ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE ->
                  BuildSystemFilePreviewServices.BuildListener.BuildMode.COMPILE
              else -> BuildSystemFilePreviewServices.BuildListener.BuildMode.COMPILE
            }
            // The future is created on the calling thread but published and handed to the listener
            // only on the UI thread. If the project is no longer alive, the block does not run and
            // the listener never hears of the build.
            val newFuture =
                SettableFuture.create<BuildSystemFilePreviewServices.BuildListener.BuildResult>()
            AppUIUtil.invokeLaterIfProjectAlive(project) {
              currentResultFuture = newFuture
              listener.buildStarted(translatedMode, newFuture)
            }
          }

          @AnyThread
          override fun buildCompleted(result: ProjectSystemBuildManager.BuildResult) {
            // A completion with no pending future does nothing. After the future is set with the
            // status and an all-project scope, it is cleared so a repeated completion cannot set
            // it again.
            AppUIUtil.invokeLaterIfProjectAlive(project) {
              currentResultFuture?.let { future ->
                future.set(BuildSystemFilePreviewServices.BuildListener.BuildResult(result.status, GlobalSearchScope.allScope(project)))
                currentResultFuture = null
              }
            }
          }
        })
  }
}

private fun computeExternalLibraries(project: Project, module: Module): List<Path> {
  // Gives an empty list when the project system is not Lightbuild or no sync info exists yet.
  val system = project.getProjectSystem() as? LightbuildProjectSystem ?: return emptyList()
  val info = system.syncInfo ?: return emptyList()
  val targetInfo = system.getModuleInfo(module)
  // Name-keyed lookups; if names repeat, associateBy keeps the last entry.
  val libMap = info.libraries.associateBy { it.name }
  val androidLibMap = info.androidLibraries.associateBy { it.name }
  // Keeps only the edges that start at this module's info name.
  val deps = info.dependencyInfo.filter { it.fromModuleName == targetInfo.name }
  // A Library dependency adds its single jar and an AndroidLibrary adds all its compile jars.
  // Names absent from the maps and other target kinds add nothing. For example, one library plus
  // an Android library with two compile jars gives three paths.
  return deps.flatMap { dep ->
    when (val target = dep.toTarget) {
      is DependencyInfo.DependencyTarget.Library ->
          libMap[target.name]?.let { listOf(it.jarPath.toPath()) } ?: emptyList()
      is DependencyInfo.DependencyTarget.AndroidLibrary ->
          androidLibMap[target.name]?.compileJarFiles?.map { it.toPath() } ?: emptyList()
      else -> emptyList()
    }
  }
}
