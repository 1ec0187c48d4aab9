// Stand-in for the host IDE's preview build-system token, found through its extension point.
package com.android.tools.idea.rendering.tokens

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ClassFileFinder
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.ProjectSystemToken
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Path

interface BuildSystemFilePreviewServices<P : AndroidProjectSystem, R : BuildTargetReference> : ProjectSystemToken {
  val buildTargets: BuildTargets
  val buildServices: BuildServices<R>
  fun isApplicable(buildTargetReference: BuildTargetReference): Boolean
  fun getRenderingServices(buildTargetReference: R): RenderingServices
  fun getApplicationLiveEditServices(buildTargetReference: R): ApplicationLiveEditServices
  fun subscribeBuildListener(project: Project, parentDisposable: Disposable, listener: BuildListener)

  interface BuildTargets {
    fun from(module: Module, targetFile: VirtualFile): BuildTargetReference
  }

  interface BuildServices<R : BuildTargetReference> {
    fun getLastCompileStatus(buildTarget: R): ProjectSystemBuildManager.BuildStatus
    fun buildArtifacts(buildTargets: Collection<R>)
  }

  interface RenderingServices {
    val classFileFinder: ClassFileFinder?
    val externalLibraries: Iterable<Path>
  }

  interface BuildListener {
    fun buildStarted(buildMode: BuildMode, buildResult: ListenableFuture<BuildResult>)

    enum class BuildMode { CLEAN, COMPILE }

    class BuildResult(val status: ProjectSystemBuildManager.BuildStatus, val scope: GlobalSearchScope)
  }

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<BuildSystemFilePreviewServices<*, *>>("com.android.tools.idea.rendering.tokens.buildSystemFilePreviewServices")
  }
}

@Suppress("UNCHECKED_CAST")
fun BuildTargetReference.getBuildSystemFilePreviewServices(): BuildSystemFilePreviewServices<*, BuildTargetReference>? =
  BuildSystemFilePreviewServices.EP_NAME.extensionList.firstOrNull { it.isApplicable(this) } as BuildSystemFilePreviewServices<*, BuildTargetReference>?
