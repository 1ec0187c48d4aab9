/*
 * Answers Android project-system queries from module data that a sync manager delivers as
 * SyncInfo. updateModuleData attaches each synced ModuleInfo to the IDE Module with the same name,
 * stored as user data. Module systems, facets, application ids, source providers and
 * run-configuration support all read it back through getModuleInfo. That lookup falls back to an
 * UnknownModuleInfo when nothing is stored, so every answer reflects the last call to
 * updateModuleData. Sync and build work go to the two managers this instance creates for its
 * project.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.NamedIdeaSourceProviderBuilder
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.SourceProviders
import com.android.tools.idea.projectsystem.SourceProvidersFactory
import com.android.tools.idea.projectsystem.SourceProvidersImpl
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.sync.LightbuildProjectSystemSyncManager
import com.android.tools.idea.res.AndroidInnerClassFinder
import com.android.tools.idea.res.AndroidManifestClassPsiElementFinder
import com.android.tools.idea.res.AndroidResourceClassPsiElementFinder
import com.android.tools.idea.res.ProjectLightResourceClassService
import com.android.tools.idea.run.ApkInfo
import com.android.tools.idea.run.ApkProvider
import com.android.tools.idea.run.ApplicationIdProvider
import com.android.tools.idea.run.ValidationError
import com.android.tools.idea.util.toIoFile
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiElementFinder
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.annotations.VisibleForTesting
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AndroidTestSuiteInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AppModuleInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.LibraryModuleInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.TestModuleInfo
import org.lume.ide.api.model.schema.BuildInfo
import org.lume.ide.api.model.schema.ModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.SyncInfo
import org.lume.ide.api.model.schema.UnknownModuleInfo

class LightbuildProjectSystem(override val project: Project): AndroidProjectSystem {
  /**
   * Re-read from the sync manager on every access, so it always shows the manager's current data
   * rather than a snapshot.
   */
  internal val syncInfo: SyncInfo? get() = syncManager.syncInfo

  /**
   * The content root is the guessed module directory, or the project base directory when none can
   * be guessed.
   */
  private fun makeUnknownModuleInfo(module: Module) = UnknownModuleInfo(
    name = module.name,
    contentRoot = ProjectUtil.guessModuleDir(module)?.toIoFile() ?: project.baseDir.toIoFile()
  )

  private val buildManager = LightbuildProjectSystemBuildManager(project)

  /**
   * The sync manager gets this instance so it can call back into updateModuleData once sync data
   * arrives.
   */
  private val syncManager = LightbuildProjectSystemSyncManager(project, this)

  /**
   * Modules are matched by name. An IDE module missing from data gets a fresh UnknownModuleInfo,
   * which replaces anything stored by an earlier sync. Synced entries with no IDE module of that
   * name are ignored, and if two entries share a name, associateBy keeps the last.
   */
  fun updateModuleData(data: SyncInfo) {
    val moduleInfoMap = data.modules.associateBy { it.name }
    for (module in ProjectUtil.getModules(project)) {
      module.putUserData(MODULE_INFO_KEY, moduleInfoMap[module.name] ?: makeUnknownModuleInfo(module))
    }
  }

  /**
   * The fallback is built on each call and never stored, so a module stays unknown until
   * updateModuleData runs.
   */
  internal fun getModuleInfo(module: Module): ModuleInfo = module.getUserData(MODULE_INFO_KEY) ?: makeUnknownModuleInfo(module)

  internal val buildInfo: BuildInfo? get() = syncManager.syncInfo?.buildInfo

  override val isAndroidProject: Boolean get() = true

  override fun allowsFileCreation(): Boolean = true

  override fun allowsModuleCreation(): Boolean = false

  // at least something, even if it's all default values or invalid values, for an existing module
  override fun getModuleSystem(module: Module): AndroidModuleSystem = LightbuildModuleSystem(module) { getModuleInfo(module) }

  override fun getSyncManager(): LightbuildProjectSystemSyncManager = syncManager

  override fun getBuildManager(): ProjectSystemBuildManager = buildManager

  /**
   * The resource-class finder uses the same project-level light resource class service that
   * getLightResourceClassService returns.
   */
  override fun getPsiElementFinders(): Collection<PsiElementFinder> = listOf(
    AndroidInnerClassFinder,
    AndroidManifestClassPsiElementFinder.getInstance(project),
    AndroidResourceClassPsiElementFinder(getLightResourceClassService()),
  )

  override fun getLightResourceClassService(): ProjectLightResourceClassService = ProjectLightResourceClassService.getInstance(project)

  /**
   * Only library modules have a namespace here (see moduleNameSpace). A null namespace never
   * equals packageName, so app and unknown modules never match.
   */
  override fun getAndroidFacetsWithPackageName(packageName: String): Collection<AndroidFacet> =
      ProjectUtil.getModules(project).filter { it.moduleNameSpace == packageName }.mapNotNull { AndroidFacet.getInstance(it) }

  /**
   * Only modules whose info is an AppModuleInfo contribute an id, and duplicate ids collapse in
   * the set.
   */
  override fun getKnownApplicationIds(): Set<String> =
    ProjectUtil.getModules(project).map { getApplicationId(it) }.filterNotNull().toSet()

  /**
   * Modules without an app id give null, which never equals a non-null applicationId.
   */
  override fun findModulesWithApplicationId(applicationId: String): Collection<Module> =
    ProjectUtil.getModules(project).filter { getApplicationId(it) == applicationId }

  /**
   * packageName matches an application id it equals or is a dotted parent of: "com.example" matches
   * "com.example.app", "com.ex" does not.
   */
  override fun isNamespaceOrParentPackage(packageName: String): Boolean =
    getKnownApplicationIds().any { it == packageName || it.startsWith("$packageName.") }


  /**
   * A new factory object is returned on each call, and it reads module info afresh for each facet.
   */
  override fun getSourceProvidersFactory(): SourceProvidersFactory = object : SourceProvidersFactory {
    override fun createSourceProvidersFor(facet: AndroidFacet): SourceProviders {
      // Used as the main provider for any module that is neither an app nor a library, and also
      // for the two single-provider slots below.
      val emptyProvider = NamedIdeaSourceProviderBuilder.create("empty", "file://").build()
      // An app module's manifest and res directory are derived from its root, e.g. root /p/app
      // gives /p/app/AndroidManifest.xml and /p/app/res. A library module takes its manifest, res
      // and java paths from its sources, each as a single URL.
      val mainIdeaSourceProvider = facet.module.let { module ->
        when (val platformInfo = (getModuleInfo(module) as? SourceSetModuleInfo)?.platformInfo) {
          is AppModuleInfo -> NamedIdeaSourceProviderBuilder.create(
              "main",
              VfsUtilCore.pathToUrl(platformInfo.root.resolve("AndroidManifest.xml").path)
          ).withResDirectoryUrls(listOf(VfsUtilCore.pathToUrl(platformInfo.root.resolve("res").path))).build()
          // need the directories from the library sources
          is LibraryModuleInfo -> NamedIdeaSourceProviderBuilder.create(
              "main",
              VfsUtilCore.pathToUrl(platformInfo.sources.manifestFile.path)
          )
              .withResDirectoryUrls(listOf(VfsUtilCore.pathToUrl(platformInfo.sources.resDirectories.path)))
              .withJavaDirectoryUrls(listOf(VfsUtilCore.pathToUrl(platformInfo.sources.javaDirectories.path)))
              .build()
          else -> emptyProvider
        }
      }
      // The main provider fills every list slot that takes providers here, and all maps and
      // remaining lists are empty.
      return SourceProvidersImpl(
        mainIdeaSourceProvider,
        listOf(mainIdeaSourceProvider),
        mapOf(),
        mapOf(),
        listOf(),
        mapOf(),
        listOf(mainIdeaSourceProvider),
        listOf(mainIdeaSourceProvider),
        listOf(mainIdeaSourceProvider),
        emptyProvider,
        mapOf(),
        mapOf(),
        emptyProvider
      )
    }
  }

  /**
   * Android test configurations derive ids from their options and device-test info. Any other
   * configuration needs a module with AppModuleInfo, otherwise null.
   */
  override fun getApplicationIdProvider(runConfiguration: RunConfiguration): ApplicationIdProvider? {
    if (runConfiguration is LightbuildAndroidTestRunConfiguration) {
      val module = runConfiguration.configurationModule.module ?: return null
      // Module info is fetched through the configuration's own project system. If that is not a
      // LightbuildProjectSystem, or the module is not a device test suite, testApp is null.
      val testApp = ((runConfiguration.project.getProjectSystem()
        as? LightbuildProjectSystem)?.getModuleInfo(module)
        as? SourceSetModuleInfo)
        ?.platformInfo as? AndroidTestSuiteInfo.DeviceTestInfo
      val appPackageName = runConfiguration.options.packageName
      // Without a synced device-test id, the test package is the app package plus ".test", e.g.
      // "com.example" gives "com.example.test"; with neither there is none.
      val testAppPackageName = testApp
        ?.testApplicationId
        ?: appPackageName?.plus(".test")

      // Prefers the app package. With no app package but a synced test id "com.example.test", the
      // package name is "com.example.test".
      fun moduleInfoApplicationId(): String? = appPackageName ?: testAppPackageName

      return object : ApplicationIdProvider {
        override fun getPackageName(): String? = moduleInfoApplicationId()

        override fun getTestPackageName(): String? = testAppPackageName
      }
    }
    else {
      // Null when the configuration is not module-based, has no module, or that module's info is
      // not an AppModuleInfo.
      return getAndroidAppModuleInfo(runConfiguration)?.let { androidAppModuleInfo ->
        object : ApplicationIdProvider {

          override fun getPackageName(): String = androidAppModuleInfo.applicationId
          // Non-test configurations never report a test package.
          override fun getTestPackageName(): String? = null
        }
      }
    }
  }

  /**
   * The provider always returns a one-element list holding the APK resolved when getApkProvider
   * was called.
   */
  override fun getApkProvider(runConfiguration: RunConfiguration): ApkProvider? =
    getApkInfo(runConfiguration)?.let { apkInfo -> ApkProvider { listOf(apkInfo) } }


  /**
   * Pairs the synced APK path with the application id of the configuration's app module, and
   * returns null under the same conditions as getAndroidAppModuleInfo.
   */
  @VisibleForTesting
  internal fun getApkInfo(runConfiguration: RunConfiguration): ApkInfo? {
    val androidAppModuleInfo = getAndroidAppModuleInfo(runConfiguration) ?: return null

    return ApkInfo(androidAppModuleInfo.apkPath, androidAppModuleInfo.applicationId)

  }


  /**
   * Both overloads report no errors for any configuration, and the quick-fix callback is never
   * used.
   */
  override fun validateRunConfiguration(runConfiguration: RunConfiguration): List<ValidationError> = listOf()

  override fun validateRunConfiguration(
    runConfiguration: RunConfiguration,
    quickFixCallback: Runnable?
  ): List<ValidationError> = listOf()


  override fun supportsProfilingMode(): Boolean = false

  /**
   * Keeps only facets whose module synced as a test, app or library module. Unknown modules and
   * other platform infos, such as test suites, are dropped.
   */
  override fun getAndroidFacets(): Collection<AndroidFacet> {
    fun getMainPlatformInfo(module: Module): AndroidPlatformInfo? =
       (getModuleInfo(module) as? SourceSetModuleInfo)?.platformInfo
         ?.let {
           when (it) {
             is TestModuleInfo -> it
             is AppModuleInfo -> it
             is LibraryModuleInfo -> it
             else -> null
           }
         }

    return super.getAndroidFacets().filter { getMainPlatformInfo(it.module) != null }
  }

  /**
   * Null unless the module's info is a SourceSetModuleInfo whose platform info is an
   * AppModuleInfo.
   */
  private fun getAndroidAppModuleInfo(module: Module) = (getModuleInfo(module) as? SourceSetModuleInfo)
    ?.platformInfo as? AppModuleInfo

  /**
   * Configurations that are not module-based, or have no module selected, yield null.
   */
  private fun getModule(runConfiguration: RunConfiguration): Module? {
    return (runConfiguration as? ModuleBasedConfiguration<*, *>)
      ?.configurationModule
      ?.module
  }

  private fun getAndroidAppModuleInfo(runConfiguration: RunConfiguration): AppModuleInfo? {
    val module = getModule(runConfiguration) ?: return null

    return getAndroidAppModuleInfo(module)
  }

  private fun getApplicationId(module: Module): String? = getAndroidAppModuleInfo(module)?.applicationId


  /**
   * Non-null only for library modules. It backs getAndroidFacetsWithPackageName.
   */
  private val Module.moduleNameSpace: String? get() =
    ((getModuleInfo(this) as? SourceSetModuleInfo)
          ?.platformInfo as? LibraryModuleInfo)
          ?.namespace


  companion object {
    /**
     * A single key shared by all modules. Each Module holds its own value under it, written by
     * updateModuleData.
     */
    private val MODULE_INFO_KEY = Key.create<ModuleInfo>("MODULE_INFO_KEY")
  }
}
