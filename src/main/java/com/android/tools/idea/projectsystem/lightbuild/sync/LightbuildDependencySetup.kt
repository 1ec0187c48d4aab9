/*
 * Builds the workspace-model dependency list for one module from sync data. `populateDependencies`
 * assigns the list produced by `getModuleDependencyItems` to the module builder. That list always
 * starts with the module's own sources. For source-set modules it then holds one SDK entry,
 * followed by one item per recorded dependency in recorded order. It reads the context's
 * `syncInfo` for the SDK location and `dependenciesByModule` for the per-module entries.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.android.sdklib.AndroidTargetHash
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.sdk.IdeSdks
import com.android.tools.sdk.AndroidSdkData
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.InheritedSdkDependency
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntityBuilder
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.SdkDependency
import com.intellij.platform.workspace.jps.entities.SdkId
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.DependencyInfo
import org.lume.ide.api.model.schema.ModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import java.io.File

internal fun Context.populateDependencies(
  moduleInfo: ModuleInfo,
  module: ModuleEntityBuilder,
) {
  // This is an assignment, not an append, so any item already on the builder is dropped; code that
  // adds entries to `module.dependencies` has to run after this.
  module.dependencies = getModuleDependencyItems(moduleInfo)
}

/**
 * Returns a list of [ModuleDependencyItem] that represent the dependencies of the current module.
 */
private fun Context.getModuleDependencyItems(moduleInfo: ModuleInfo): MutableList<ModuleDependencyItem> {
  val depItems = mutableListOf<ModuleDependencyItem>()
  // There is always a module-source dependency item added
  depItems.add(ModuleSourceDependency)
  // Modules that are not source sets stop here with only the source item, so they get no SDK entry
  // at all, not even the inherited one.
  if (moduleInfo !is SourceSetModuleInfo) return depItems

  val platformInfo = moduleInfo.platformInfo
  val sdkDependency =
    if (platformInfo is AndroidPlatformInfo) {
      // Prefer the IDE's SDK location, falling back to the one reported by sync
      (IdeSdks.getInstance().androidSdkPath ?: syncInfo.sdkInfo?.homePath)
        ?.let {
          AndroidSdkData.getSdkData(File(it.absolutePath))
        }?.let { androidSdkData ->
          val sdkTargetHash =
            when (platformInfo) {
              is AndroidPlatformInfo.AppModuleInfo -> platformInfo.sdkTargetHashString
              is AndroidPlatformInfo.LibraryModuleInfo -> platformInfo.sources.sdkTargetHashString
              is AndroidPlatformInfo.TestModuleInfo -> platformInfo.sources.sdkTargetHashString
              is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo ->
                platformInfo.sources.sdkTargetHashString

              is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo ->
                platformInfo.sources.sdkTargetHashString
            }
          // The hash string is parsed into a version, and that version's platform hash string is
          // what gets looked up among the SDK's targets. The found target is then turned into a
          // library name paired with the "Android SDK" type.
          AndroidTargetHash.getVersionFromHash(sdkTargetHash)?.let { sdkApiVersion ->
            androidSdkData.findTargetByHashString(sdkApiVersion.platformHashString)?.let { target ->
              AndroidSdks.getInstance().chooseNameForNewLibrary(target)
            }?.let { sdkName -> SdkDependency(SdkId(sdkName, "Android SDK")) }
          }
        }
    } else {
      null
    }
  depItems.add(sdkDependency ?: InheritedSdkDependency)
  // A module with no entry in the map gets no further items. Each recorded dependency becomes
  // exactly one item, and duplicates are not filtered.
  dependenciesByModule[moduleInfo.name]?.forEach { dep ->
    val depScope =
      when (dep.toTarget.scope) {
        DependencyInfo.Scope.COMPILE -> DependencyScope.COMPILE
        DependencyInfo.Scope.RUNTIME -> DependencyScope.RUNTIME
      }
    val target = dep.toTarget
    // Plain and Android libraries both become the same project-library reference by name. Module
    // dependencies are never marked production-on-test.
    val item =
      when (target) {
        is DependencyInfo.DependencyTarget.Module ->
          ModuleDependency(
            module = ModuleId(target.name),
            exported = target.exported,
            scope = depScope,
            productionOnTest = false,
          )

        is DependencyInfo.DependencyTarget.Library ->
          LibraryDependency(
            library =
              LibraryId(name = target.name, tableId = LibraryTableId.ProjectLibraryTableId),
            exported = target.exported,
            scope = depScope,
          )

        is DependencyInfo.DependencyTarget.AndroidLibrary ->
          LibraryDependency(
            library =
              LibraryId(name = target.name, tableId = LibraryTableId.ProjectLibraryTableId),
            exported = target.exported,
            scope = depScope,
          )
      }
    depItems.add(item)
  }
  return depItems
}
