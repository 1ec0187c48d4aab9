/*
 * Configures the IDE's JDK and Android SDK from a sync result. The JDK home is validated, then
 * added to or recreated in the IDE JDK table under a name suggested from its path, and applied to
 * the project when it differs from the current project SDK. The Android SDK home becomes the IDE's
 * SDK path. Each source-set module with Android platform info then has its compile target hash
 * parsed, and an SDK entry is created for any platform with no matching one.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.android.sdklib.AndroidTargetHash
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.sdk.IdeSdks
import com.android.tools.idea.sdk.extensions.isEqualTo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.ex.JavaSdkUtil
import com.intellij.openapi.roots.ProjectRootManager
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AndroidTestSuiteInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AppModuleInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.LibraryModuleInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.TestModuleInfo
import org.lume.ide.api.model.schema.JdkInfo
import org.lume.ide.api.model.schema.SdkInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.SyncInfo

private val LOG = Logger.getInstance("LightbuildSdkTableSetup")

/**
 * Sets up the JDK and Android SDK in the IDE using the environment information
 * from the project synchronization data.
 *
 * @param project The current project where the SDK will be configured.
 * @param syncInfo The project synchronization data.
 */
fun populateSdkTable(project: Project, syncInfo: SyncInfo) {
  // A null jdkInfo or sdkInfo skips only that step, so a sync result with just an SDK still
  // configures the SDK.
  syncInfo.jdkInfo?.let { setupJdk(project, it) }
  syncInfo.sdkInfo?.let { setUpSdk(project, it, syncInfo) }
}

private fun setupJdk(project: Project, jdkInfo: JdkInfo) {
  val jdkCanonicalPath = jdkInfo.homePath.canonicalPath
  // The canonical path is used for both the check and the table entry, so the name suggested below
  // is derived from the same string that was registered.
  if (!ExternalSystemJdkUtil.isValidJdk(jdkCanonicalPath)) {
    LOG.warn("Invalid JDK path: $jdkCanonicalPath")
    return
  }
  // The lookup below finds the JDK by this name, so it only succeeds if recreateOrAddJdkInTable
  // registered the entry under the same suggested name.
  val jdkDefaultName = JavaSdk.getInstance().suggestSdkName(null, jdkCanonicalPath)
  IdeSdks.getInstance().recreateOrAddJdkInTable(jdkCanonicalPath, jdkDefaultName)

  // Register it in project
  ProjectJdkTable
    .getInstance()
    .findJdk(jdkDefaultName)
    ?.takeIf { jdk ->
      val projectSdk = ProjectRootManager.getInstance(project).projectSdk
      // The JDK is applied only when the project has no SDK or a different one, so an unchanged
      // JDK is neither re-applied nor logged.
      projectSdk == null || !projectSdk.isEqualTo(jdk)
    }?.let { jdk ->
      JavaSdkUtil.applyJdkToProject(project, jdk)
      LOG.info("Updated project Jdk to: ${jdk.name}")
    }
}

private fun setUpSdk(project: Project, sdkInfo: SdkInfo, syncInfo: SyncInfo) {

  val sdkPath = sdkInfo.homePath.canonicalFile
  // Only existence is checked here, not that the directory holds an SDK layout.
  if (!sdkPath.exists()) {
    LOG.warn("Invalid Android SDK path: ${sdkPath.path}")
    return
  }
  IdeSdks.getInstance().setAndroidSdkPath(sdkPath)
  LOG.info("Configured Android SDK from: ${sdkPath.path}")

  val androidSdks = AndroidSdks.getInstance()
  // Modules that are not source-set modules, or whose platform info is not Android, fall through
  // and are skipped.
  syncInfo.modules.forEach {
    if (it is SourceSetModuleInfo) {
      when (val platformInfo = it.platformInfo) {
        is AndroidPlatformInfo -> {
          // App modules carry the hash directly, and library, test and both test-suite kinds carry
          // it under sources.
          val stringCompileSdk = when (platformInfo) {
            is LibraryModuleInfo -> {
              platformInfo.sources.sdkTargetHashString
            }
            is TestModuleInfo -> {
              platformInfo.sources.sdkTargetHashString
            }
            is AndroidTestSuiteInfo -> {
              when (platformInfo) {
                is HostTestInfo -> {
                  platformInfo.sources.sdkTargetHashString
                }
                is DeviceTestInfo -> {
                  platformInfo.sources.sdkTargetHashString
                }
              }
            }
            is AppModuleInfo -> {
              platformInfo.sdkTargetHashString
            }
          }
          // A hash that cannot be parsed skips only this module, because return@forEach continues
          // with the next one.
          val compileSdk = AndroidTargetHash.getVersionFromHash(stringCompileSdk) ?: return@forEach
          val suitableSdk = androidSdks.findSuitableAndroidSdk(
              compileSdk.platformHashString
          )
          // A missing platform is created from the same SDK home configured above, keyed by the
          // parsed platform hash.
          if (suitableSdk == null) {
            androidSdks.tryToCreate(sdkPath, compileSdk.platformHashString)
          }
        }
        else -> {}
      }
    }
  }
}
