/*
 * Adapts a Lightbuild module's ModuleInfo to the AndroidModuleSystem API. Module info comes from
 * the supplied getter and is cached once it is known. Most properties narrow it to
 * SourceSetModuleInfo and branch on the platform info subtype (Android app, library, test or test
 * suite, or JVM) to derive the model, type, package name and template paths. Android library
 * dependencies come from joining the project system's sync info dependency edges with its library
 * list. Several features answer with fixed empty, false or null values.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.ide.common.repository.WellKnownMavenArtifactId
import com.android.ide.common.util.PathString
import com.android.projectmodel.ExternalAndroidLibrary
import com.android.projectmodel.ExternalLibraryImpl
import com.android.projectmodel.RecursiveResourceFolder
import com.android.sdklib.AndroidTargetHash
import com.android.sdklib.AndroidVersion
import com.android.tools.idea.model.AndroidModel
import com.android.tools.idea.model.Namespacing
import com.android.tools.idea.projectsystem.AndroidModulePaths
import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.ClassFileFinder
import com.android.tools.idea.projectsystem.DependencyScopeType
import com.android.tools.idea.projectsystem.ManifestOverrides
import com.android.tools.idea.projectsystem.NamedModuleTemplate
import com.android.tools.idea.projectsystem.ScopeType
import com.android.tools.idea.projectsystem.SourceSetModuleClassFileFinder
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.rendering.StudioModuleDependencies
import com.android.tools.lint.detector.api.Desugaring
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.io.File
import java.util.EnumSet
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.DependencyInfo
import org.lume.ide.api.model.schema.JvmPlatformInfo
import org.lume.ide.api.model.schema.ModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.UnknownModuleInfo

/**
 * Implementation of [AndroidModuleSystem] for Lightbuild projects.
 *
 * This implementation extracts Android-specific properties from the [SourceSetModuleInfo].
 */
class LightbuildModuleSystem(
  override val module: Module,
  val moduleInfoGetter: () -> ModuleInfo
) : AndroidModuleSystem {

  // Cached module info; results that are still unknown are not cached
  var cachedModuleInfo: ModuleInfo? = null

  /**
   * Calls moduleInfoGetter only while nothing is cached. Setting cachedModuleInfo back to null
   * makes the next read call the getter again.
   */
  val moduleInfo: ModuleInfo
    get() {
      val cached = cachedModuleInfo
      if (cached != null) return cached
      val fresh = moduleInfoGetter()
      // An UnknownModuleInfo is returned but not stored, so every later read retries the getter
      // until a known result arrives; caching it would pin the module as unknown.
      if (fresh !is UnknownModuleInfo) {
        cachedModuleInfo = fresh
      }
      return fresh
    }

  /** The module info as [SourceSetModuleInfo], or null if it is not one. */
  private val sourceSetModuleInfo: SourceSetModuleInfo?
    get() = moduleInfo as? SourceSetModuleInfo

  /**
   * Builds a new AndroidModel on every read. It returns null unless the info is a
   * SourceSetModuleInfo with Android platform info. For example, a library module has no
   * application ids, so applicationId becomes "uninitialized.application.id" and allApplicationIds
   * is empty.
   */
  override val androidModel: AndroidModel?
    get() {
      val sourceSetInfo = sourceSetModuleInfo ?: return null
      val androidPlatform = sourceSetInfo.platformInfo as? AndroidPlatformInfo ?: return null

      val applicationIds = when (androidPlatform) {
        is AndroidPlatformInfo.AppModuleInfo -> setOf(androidPlatform.applicationId)
        else -> emptySet()
      }

      // Non-app platforms report debuggable true in this model, while the isDebuggable property
      // below returns false for the same platforms.
      val debuggable = when (androidPlatform) {
        is AndroidPlatformInfo.AppModuleInfo -> androidPlatform.debuggable
        else -> true
      }

      // This when has no else branch, so it names every AndroidPlatformInfo case and a new subtype
      // has to be handled here. Only app modules keep the hash at top level; the other cases read
      // it from their sources.
      val sdkTargetHashString = when (androidPlatform) {
        is AndroidPlatformInfo.AppModuleInfo -> androidPlatform.sdkTargetHashString
        is AndroidPlatformInfo.LibraryModuleInfo -> androidPlatform.sources.sdkTargetHashString
        is AndroidPlatformInfo.TestModuleInfo -> androidPlatform.sources.sdkTargetHashString
        is AndroidPlatformInfo.AndroidTestSuiteInfo -> androidPlatform.sources.sdkTargetHashString
      }

      // Create a simple AndroidModel implementation with available information
      return object : AndroidModel {
        override val applicationId: String = applicationIds.firstOrNull() ?: "uninitialized.application.id"
        override val allApplicationIds: Set<String> = applicationIds
        override fun overridesManifestPackage(): Boolean = true
        override val isDebuggable: Boolean = debuggable
        /**
         * Min and target SDK both come from the one target hash. An unparseable hash gives
         * AndroidVersion.DEFAULT for min but null for target. For example, "android-34" yields API
         * 34 for minSdkVersion, runtimeMinSdkVersion and targetSdkVersion.
         */
        override val minSdkVersion: AndroidVersion = AndroidTargetHash.getVersionFromHash(sdkTargetHashString) ?: AndroidVersion.DEFAULT
        override val runtimeMinSdkVersion: AndroidVersion = minSdkVersion
        override val targetSdkVersion: AndroidVersion? = AndroidTargetHash.getVersionFromHash(sdkTargetHashString)
        override val namespacing: Namespacing = Namespacing.DISABLED
        override val desugaring: Set<Desugaring> = Desugaring.DEFAULT
      }
    }

  /**
   * Only Android app modules can be debuggable here; missing info, JVM platforms and all other
   * Android kinds give false.
   */
  override val isDebuggable: Boolean
    get() {
      val sourceSetInfo = sourceSetModuleInfo ?: return false
      val androidPlatform = sourceSetInfo.platformInfo as? AndroidPlatformInfo ?: return false
      return when (androidPlatform) {
        is AndroidPlatformInfo.AppModuleInfo -> androidPlatform.debuggable
        else -> false
      }
    }

  /**
   * Android test suites map to TYPE_LIBRARY rather than TYPE_TEST, and JVM platforms fall through
   * to TYPE_NON_ANDROID, the same as a missing SourceSetModuleInfo.
   */
  override val type: AndroidModuleSystem.Type
    get() = when (val sourceSetInfo = sourceSetModuleInfo) {
      null -> AndroidModuleSystem.Type.TYPE_NON_ANDROID
      else -> when (sourceSetInfo.platformInfo) {
        is AndroidPlatformInfo.AppModuleInfo -> AndroidModuleSystem.Type.TYPE_APP
        is AndroidPlatformInfo.LibraryModuleInfo -> AndroidModuleSystem.Type.TYPE_LIBRARY
        is AndroidPlatformInfo.TestModuleInfo -> AndroidModuleSystem.Type.TYPE_TEST
        is AndroidPlatformInfo.AndroidTestSuiteInfo -> AndroidModuleSystem.Type.TYPE_LIBRARY
        else -> AndroidModuleSystem.Type.TYPE_NON_ANDROID
      }
    }

  /**
   * Only Android library modules expose a namespace; app, test and JVM modules give null.
   */
  override fun getPackageName(): String? {
    val sourceSetInfo = sourceSetModuleInfo ?: return null
    val androidPlatform = sourceSetInfo.platformInfo as? AndroidPlatformInfo ?: return null
    return when (androidPlatform) {
      is AndroidPlatformInfo.LibraryModuleInfo -> androidPlatform.namespace
      else -> null
    }
  }

  @Deprecated("ClassFileFinder needs to be requested in a context of a specific file.")
  override val moduleClassFileFinder: ClassFileFinder by lazy {
    // Created once on first access with the MAIN scope only and reused after that.
    createModuleClassFileFinder(EnumSet.of(ScopeType.MAIN))
  }

  override fun createModuleClassFileFinder(scopes: EnumSet<ScopeType>): ClassFileFinder {
    // ANDROID_TEST is checked first. For example, {MAIN, ANDROID_TEST, SCREENSHOT_TEST} gives
    // MAIN_AND_ANDROID_TEST, and a set with neither test scope gives MAIN.
    val compileRootsScope = if (scopes.contains(ScopeType.ANDROID_TEST)) {
      SourceSetModuleClassFileFinder.CompileRootsScope.MAIN_AND_ANDROID_TEST
    } else if (scopes.contains(ScopeType.SCREENSHOT_TEST)) {
      SourceSetModuleClassFileFinder.CompileRootsScope.MAIN_AND_SCREENSHOT_TEST
    } else {
      SourceSetModuleClassFileFinder.CompileRootsScope.MAIN
    }
    return LightbuildSourceSetModuleClassFileFinder(module, compileRootsScope)
  }

  /** Resolves the directory of [packageName] below this directory, or returns this directory if there is no package. */
  private fun File.resolvePackageName(packageName: String?): File {
    // Dots become path separators, so "com.example.app" resolves to <dir>/com/example/app.
    return if (packageName == null) this else resolve(packageName.replace(".", "/"))
  }

  /**
   * targetDirectory is ignored. There is always exactly one template, named after the IntelliJ
   * module, and a new paths object is built on each call.
   */
  override fun getModuleTemplates(targetDirectory: VirtualFile?): List<NamedModuleTemplate> {
    return listOf(NamedModuleTemplate(module.name, LightbuildModulePaths()))
  }

  /** [AndroidModulePaths] implementation that uses [moduleInfo] paths. */
  private inner class LightbuildModulePaths : AndroidModulePaths {

    /**
     * Evaluated once when the paths object is built. It prefers the platform's own root or sources
     * folder and falls back to the module root when that is null.
     */
    override val moduleRoot: File? = when (val platform = sourceSetModuleInfo?.platformInfo) {
      is AndroidPlatformInfo.AppModuleInfo -> platform.root ?: moduleInfo.root
      is AndroidPlatformInfo.LibraryModuleInfo -> platform.sources.folder ?: moduleInfo.root
      is AndroidPlatformInfo.TestModuleInfo -> platform.sources.folder ?: moduleInfo.root
      is AndroidPlatformInfo.AndroidTestSuiteInfo -> platform.sources.folder ?: moduleInfo.root
      is JvmPlatformInfo.AppModuleInfo -> platform.sources.sourcesFolder ?: moduleInfo.root
      is JvmPlatformInfo.LibraryModuleInfo -> platform.sources.sourcesFolder ?: moduleInfo.root
      is JvmPlatformInfo.JvmTestSuiteInfo -> platform.sources.sourcesFolder ?: moduleInfo.root
      null -> moduleInfo.root
    }

    /**
     * Only Android libraries and JVM apps and libraries have a source directory. Android apps,
     * tests and test suites give null.
     */
    override fun getSrcDirectory(packageName: String?): File? {
      val platform = sourceSetModuleInfo?.platformInfo
      return when (platform) {
        is AndroidPlatformInfo.LibraryModuleInfo -> platform.sources.kotlinDirectories.resolvePackageName(packageName)
        is JvmPlatformInfo.LibraryModuleInfo -> platform.sources.kotlinDirectories.resolvePackageName(packageName)
        is JvmPlatformInfo.AppModuleInfo -> platform.sources.kotlinDirectories.resolvePackageName(packageName)
        else -> null
      }
    }

    /**
     * Android test modules and device test suites count as instrumented test directories. Host
     * test suites go to getUnitTestDirectory instead.
     */
    override fun getTestDirectory(packageName: String?): File? {
      val platform = sourceSetModuleInfo?.platformInfo
      return when (platform) {
        is AndroidPlatformInfo.TestModuleInfo -> platform.sources.kotlinDirectories.resolvePackageName(packageName)
        is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo -> platform.sources.kotlinDirectories.resolvePackageName(packageName)
        else -> null
      }
    }

    /**
     * Host-side Android test suites and JVM test suites share the unit test slot.
     */
    override fun getUnitTestDirectory(packageName: String?): File? {
      val platform = sourceSetModuleInfo?.platformInfo
      return when (platform) {
        is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo -> platform.sources.kotlinDirectories.resolvePackageName(packageName)
        is JvmPlatformInfo.JvmTestSuiteInfo -> platform.sources.kotlinDirectories.resolvePackageName(packageName)
        else -> null
      }
    }

    /**
     * AIDL sources have no location in this module system.
     */
    override fun getAidlDirectory(packageName: String?): File? = null

    /**
     * Each Android source set has a single res directory, wrapped in a one-element list. App and
     * JVM modules get no resource directories.
     */
    override val resDirectories: List<File> = when (val platform = sourceSetModuleInfo?.platformInfo) {
      is AndroidPlatformInfo.LibraryModuleInfo -> listOf(platform.sources.resDirectories)
      is AndroidPlatformInfo.TestModuleInfo -> listOf(platform.sources.resDirectories)
      is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo -> listOf(platform.sources.resDirectories)
      is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo -> listOf(platform.sources.resDirectories)
      is AndroidPlatformInfo.AppModuleInfo -> emptyList()
      is JvmPlatformInfo -> emptyList()
      null -> emptyList()
    }

    /**
     * The manifest directory is the manifest file's parent for source-set based Android kinds. App
     * modules use their root, which may be null.
     */
    override val manifestDirectory: File? = when (val platform = sourceSetModuleInfo?.platformInfo) {
      is AndroidPlatformInfo.LibraryModuleInfo -> platform.sources.manifestFile.parentFile
      is AndroidPlatformInfo.TestModuleInfo -> platform.sources.manifestFile.parentFile
      is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo -> platform.sources.manifestFile.parentFile
      is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo -> platform.sources.manifestFile.parentFile
      is AndroidPlatformInfo.AppModuleInfo -> platform.root
      is JvmPlatformInfo -> null
      null -> null
    }
  }

  override fun hasResolvedDependency(
    id: WellKnownMavenArtifactId,
    scope: DependencyScopeType
  ): Boolean {
    // Every artifact query answers false, whatever the id and scope.
    return false
  }

  override fun getModuleDependencies(): StudioModuleDependencies {
    // Wraps the module without consulting the sync info used by getAndroidLibraryDependencies.
    return StudioModuleDependencies(module)
  }

  /**
   * No module resource dependencies or dependents are reported in either direction.
   */
  override fun getResourceModuleDependencies(): List<Module> = emptyList()

  override fun getDirectResourceModuleDependents(): List<Module> = emptyList()

  override fun getAndroidLibraryDependencies(
    scope: DependencyScopeType
  ): Collection<ExternalAndroidLibrary> {
    // Returns empty when the project system is not a LightbuildProjectSystem or has no sync info
    // yet. The scope argument is not used.
    val project = module.project
    val projectSystem = project.getProjectSystem()
    val lightbuildSystem = projectSystem as? LightbuildProjectSystem ?: return emptyList()
    val syncInfo = lightbuildSystem.syncInfo ?: return emptyList()

    // Get the module info for this module
    val sourceSetInfo = sourceSetModuleInfo ?: return emptyList()
    // Edges are matched by the source set's name from the module info, not by the IntelliJ module
    // name.
    val moduleName = sourceSetInfo.name

    // Build a map of library name -> library info
    val libraryMap = syncInfo.androidLibraries.associateBy { it.name }

    // Find dependencies from this module
    return syncInfo.dependencyInfo
      .filter { it.fromModuleName == moduleName && it.toTarget is DependencyInfo.DependencyTarget.AndroidLibrary }
      .mapNotNull { dep ->
        val libName = (dep.toTarget as DependencyInfo.DependencyTarget.AndroidLibrary).name
        // An edge pointing at a library name missing from the sync info is dropped silently.
        val libInfo = libraryMap[libName] ?: return@mapNotNull null

        // The res, assets and symbol paths are included only if they exist on disk when this is
        // called. The folder and manifest paths are passed unconditionally.
        ExternalLibraryImpl(
          libInfo.name,
          PathString(libInfo.folder.path),
          PathString(libInfo.manifest.path),
          null,
          if (libInfo.resFolder.exists()) RecursiveResourceFolder(PathString(libInfo.resFolder.path)) else null,
          if (libInfo.assetsFolder.exists()) PathString(libInfo.assetsFolder.path) else null,
          if (libInfo.symbolFile.exists()) PathString(libInfo.symbolFile.path) else null,
          null
        )
      }
  }

  /**
   * Always empty overrides, so no manifest values are replaced.
   */
  override fun getManifestOverrides(): ManifestOverrides = ManifestOverrides()

  /**
   * Every scope type gets the same scope: the module plus its dependencies and libraries.
   */
  override fun getResolveScope(scopeType: ScopeType): GlobalSearchScope {
    // Get the resolve scope for this module
    return GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module)
  }

  override fun getOrCreateSampleDataDirectory(): PathString? {
    // Sample data - not supported for Lightbuild
    return null
  }

  override fun getSampleDataDirectory(): PathString? {
    // Sample data - not supported for Lightbuild
    return null
  }
}
