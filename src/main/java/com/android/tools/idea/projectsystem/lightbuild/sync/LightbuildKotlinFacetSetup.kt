/*
 * Attaches a Kotlin facet to a source-set module and makes sure the module depends on a Kotlin
 * stdlib library. It builds a `KotlinSettingsEntity` with the default JVM platform and compiler
 * arguments, whose API and language versions come from the module's `KotlinInfo` or else the
 * project-level one. The Compose compiler plugin is put on the plugin classpath only when the
 * module's recorded dependencies look like Compose and the bundled jar exists on disk. It reads
 * `module.dependencies` and appends to it, so it relies on the dependency list already being in
 * place. The entity is added to the context's storage at the end.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleEntityBuilder
import com.intellij.platform.workspace.jps.entities.ModuleId
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments
import org.jetbrains.kotlin.config.CompilerSettings
import org.jetbrains.kotlin.config.KotlinModuleKind
import org.jetbrains.kotlin.idea.fir.extensions.KotlinK2BundledCompilerPlugins
import org.jetbrains.kotlin.idea.serialization.KotlinFacetSettingsWorkspaceModel
import org.jetbrains.kotlin.idea.serialization.updateCompilerArguments
import org.jetbrains.kotlin.idea.workspaceModel.KotlinSettingsEntity
import org.jetbrains.kotlin.platform.jvm.JvmPlatforms
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.JvmPlatformInfo
import org.lume.ide.api.model.schema.KotlinInfo
import org.lume.ide.api.model.schema.ModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo

private val LOG = Logger.getInstance("LightbuildKotlinFacetSetup")

internal fun Context.populateKotlinFacet(
  moduleInfo: ModuleInfo,
  module: ModuleEntityBuilder,
  projectLevelKotlinInfo: KotlinInfo?,
) {
  if (moduleInfo !is SourceSetModuleInfo) return
  // Production variants map to false and every test variant to true; the result is passed
  // positionally into the entity as its test flag.
  val isTestModule =
    when (moduleInfo.platformInfo) {
      is AndroidPlatformInfo.AppModuleInfo,
      is AndroidPlatformInfo.LibraryModuleInfo,
      is JvmPlatformInfo.AppModuleInfo,
      is JvmPlatformInfo.LibraryModuleInfo -> false

      is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo,
      is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo,
      is AndroidPlatformInfo.TestModuleInfo,
      is JvmPlatformInfo.JvmTestSuiteInfo -> true
    }
  val kotlinInfo = moduleInfo.kotlinInfo
  val kotlinSettings =
    KotlinSettingsEntity(
      ModuleId(moduleInfo.name),
      "Kotlin",
      emptyList(),
      emptyList(),
      false,
      emptyList(),
      emptyList(),
      emptySet(),
      emptyList(),
      isTestModule,
      "",
      false,
      emptyList(),
      KotlinModuleKind.DEFAULT,
      emptyList(),
      5,
      false,
      entitySource,
    ) {
      // The builder is linked to this module, and the settings wrapper is built on this builder so
      // the facet fields below are set on it.
      this.module = module
      KotlinFacetSettingsWorkspaceModel(this).apply {
        targetPlatform = JvmPlatforms.defaultJvmPlatform
        compilerSettings = CompilerSettings()
        compilerArguments =
          K2JVMCompilerArguments().apply {
            // Module-level values take precedence over project-level ones; if neither is set, the
            // argument stays null.
            apiVersion = (kotlinInfo?.apiLevel ?: projectLevelKotlinInfo?.apiLevel)
            languageVersion = (kotlinInfo?.languageLevel ?: projectLevelKotlinInfo?.languageLevel)
          }
        // Both auto-advance flags are switched off so the API and language versions set above are
        // kept as given.
        updateCompilerArguments {
          val composePluginPaths = getComposePluginClasspath(moduleInfo)
          pluginClasspaths = composePluginPaths.toTypedArray()
          pluginOptions =
            if (composePluginPaths.isNotEmpty()) {
              arrayOf(
                "plugin:androidx.compose.compiler.plugins.kotlin:generateFunctionKeyMetaClasses=false"
              )
            } else {
              emptyArray()
            }
          this.autoAdvanceApiVersion = false
          this.autoAdvanceLanguageVersion = false
        }
        compilerSettings = CompilerSettings()
      }
    }

  // The module value wins, then the project value, then this Maven-style coordinate as the default
  // name.
  val stdlibLibraryName =
    kotlinInfo?.stdlibLibraryName
      ?: projectLevelKotlinInfo?.stdlibLibraryName
      ?: "org.jetbrains.kotlin:kotlin-stdlib"
  // Only the library name is compared, not its table, so an existing dependency of that name from
  // any table prevents a duplicate.
  if (module.dependencies.filterIsInstance<LibraryDependency>().none {
      it.library.name == stdlibLibraryName
    }
  ) {
    module.dependencies.add(
      LibraryDependency(
        library =
          LibraryId(name = stdlibLibraryName, tableId = LibraryTableId.ProjectLibraryTableId),
        exported = false,
        scope = DependencyScope.COMPILE,
      )
    )
  }
  // The entity is stored only after the dependency list has been adjusted.
  storage.addEntity(kotlinSettings)
}

/**
 * Compose is detected by substring match on target names of any kind, modules included; for
 * example, "androidx.compose.ui:ui" matches. The result holds at most one path.
 */
private fun Context.getComposePluginClasspath(moduleInfo: SourceSetModuleInfo): List<String> {
  val hasCompose =
    dependenciesByModule[moduleInfo.name]?.any { dep ->
      val name = dep.toTarget.name
      name.contains("androidx.compose.runtime") ||
        name.contains("androidx.compose.ui") ||
        name.contains("activity-compose")
    } ?: false

  if (!hasCompose) return emptyList()

  // Any throwable is logged and treated as "no plugin", so facet setup goes on without Compose
  // instead of failing.
  return try {
    val bundledPath: Path = KotlinK2BundledCompilerPlugins.COMPOSE_COMPILER_PLUGIN.bundledJarLocation
    if (Files.exists(bundledPath)) {
      listOf(bundledPath.toString())
    } else {
      emptyList()
    }
  } catch (e: Throwable) {
    LOG.warn("Failed to resolve bundled compose compiler plugin path", e)
    emptyList()
  }
}
