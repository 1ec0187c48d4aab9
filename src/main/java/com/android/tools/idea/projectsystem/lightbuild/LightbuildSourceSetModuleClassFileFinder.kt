/*
 * Supplies class-file lookup for Lightbuild modules by mapping each module's model info to the
 * class output directories that fit the requested scopes. getModuleCompileOutputs reads the module
 * info from the LightbuildProjectSystem. It returns library class directories for the main scope
 * and test-suite class directories for any test scope. For holder modules it recurses into their
 * child modules by name. The build manager is handed back as the modification tracker, and class
 * bytes inside jars are read through the project's JarManager.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.ScopeType
import com.android.tools.idea.projectsystem.SourceSetModuleClassFileFinder
import com.android.tools.idea.rendering.classloading.loaders.JarManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Path
import java.util.EnumSet
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.HolderModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.UnknownModuleInfo

class LightbuildSourceSetModuleClassFileFinder(
  module: Module,
  scope: SourceSetModuleClassFileFinder.CompileRootsScope
): SourceSetModuleClassFileFinder(module, scope) {
  override fun getModuleCompileOutputs(module: Module, scopes: EnumSet<ScopeType>): List<Path> {
    // Any other project system yields no outputs rather than an error.
    val lightbuildProjectSystem = ProjectSystemUtil.getProjectSystem(module.project) as? LightbuildProjectSystem ?: return listOf()
    return when(val moduleInfo = lightbuildProjectSystem.getModuleInfo(module)) {
      is SourceSetModuleInfo -> when(val platformInfo = moduleInfo.platformInfo) {
        is AndroidPlatformInfo.LibraryModuleInfo -> {
          val classesDirs = platformInfo.sources.classesDirs.map { it.toPath() }
          // Library outputs count only for the main scope, so a scope set holding only test scopes
          // gives an empty list.
          if (scopes.contains(ScopeType.MAIN)) {
            classesDirs
          } else {
            emptyList()
          }
        }
        is AndroidPlatformInfo.AndroidTestSuiteInfo -> {
          val classesDirs = platformInfo.sources.classesDirs.map { it.toPath() }
          // Test-suite outputs are returned when any one of the three test scopes is requested;
          // for example, UNIT_TEST alone is enough.
          if (scopes.contains(ScopeType.ANDROID_TEST) || scopes.contains(ScopeType.UNIT_TEST) || scopes.contains(ScopeType.TEST_SUITE)) {
            classesDirs
          } else {
            emptyList()
          }
        }
        else -> emptyList()
      }
      is HolderModuleInfo -> {
        // Child names are matched against all project modules, and names with no matching module
        // are dropped. Each found child is resolved with the same scopes, so nested holders
        // flatten recursively into one list.
        val modules = ProjectUtil.getModules(module.project)
        val childModules = moduleInfo.childModuleNames.mapNotNull { childName ->
          modules.find { it.name == childName }
        }

        childModules.flatMap { getModuleCompileOutputs(it, scopes) }
      }
      is UnknownModuleInfo -> emptyList()
    }
  }

  /**
   * Returns the project's build manager, cast to the Lightbuild type, as the tracker the base
   * finder uses.
   */
  override fun getModificationTracker(module: Module): LightbuildProjectSystemBuildManager {
    return ProjectSystemUtil.getProjectSystem(module.project).getBuildManager() as LightbuildProjectSystemBuildManager
  }

  override fun validateModule(module: Module) {
  }

  override fun loadClassFileFromJar(project: Project, jarPath: Path, entryPath: String): ByteArray? {
    return JarManager.getInstance(project).loadFileFromJar(jarPath, entryPath)
  }
}
