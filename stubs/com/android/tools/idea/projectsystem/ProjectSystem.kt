// Stand-in for the host IDE's Android project-system API: registered providers pick a project's system; sync and build go over topics.
package com.android.tools.idea.projectsystem

import com.android.ide.common.repository.WellKnownMavenArtifactId
import com.android.ide.common.util.PathString
import com.android.projectmodel.ExternalAndroidLibrary
import com.android.tools.idea.model.AndroidModel
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.rendering.StudioModuleDependencies
import com.android.tools.idea.rendering.classloading.loaders.JarManager
import com.android.tools.idea.res.ProjectLightResourceClassService
import com.android.tools.idea.run.ApkProvider
import com.android.tools.idea.run.ApplicationIdProvider
import com.android.tools.idea.run.ValidationError
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.messages.Topic
import org.jetbrains.android.facet.AndroidFacet
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.EnumSet

interface AndroidProjectSystem {
  val project: Project
  val isAndroidProject: Boolean get() = false
  fun allowsFileCreation(): Boolean = false
  fun allowsModuleCreation(): Boolean = false
  fun getModuleSystem(module: Module): AndroidModuleSystem = DefaultModuleSystem(module)
  fun getSyncManager(): ProjectSystemSyncManager
  fun getBuildManager(): ProjectSystemBuildManager
  fun getPsiElementFinders(): Collection<PsiElementFinder> = emptyList()
  fun getLightResourceClassService(): ProjectLightResourceClassService = ProjectLightResourceClassService.getInstance(project)
  fun getAndroidFacetsWithPackageName(packageName: String): Collection<AndroidFacet> = emptyList()
  fun getKnownApplicationIds(): Set<String> = emptySet()
  fun findModulesWithApplicationId(applicationId: String): Collection<Module> = emptyList()
  fun isNamespaceOrParentPackage(packageName: String): Boolean = false
  fun getSourceProvidersFactory(): SourceProvidersFactory = SourceProvidersFactory { null }
  fun getApplicationIdProvider(runConfiguration: RunConfiguration): ApplicationIdProvider? = null
  fun getApkProvider(runConfiguration: RunConfiguration): ApkProvider? = null
  fun validateRunConfiguration(runConfiguration: RunConfiguration): List<ValidationError> = emptyList()
  fun validateRunConfiguration(runConfiguration: RunConfiguration, quickFixCallback: Runnable?) = validateRunConfiguration(runConfiguration)
  fun supportsProfilingMode(): Boolean = false
  fun getAndroidFacets(): Collection<AndroidFacet> = project.modules.mapNotNull { AndroidFacet.getInstance(it) }
}

interface AndroidProjectSystemProvider {
  val id: String
  fun isApplicable(project: Project): Boolean
  fun projectSystemFactory(project: Project): AndroidProjectSystem

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<AndroidProjectSystemProvider>("com.android.tools.idea.projectsystem.projectSystem")
  }
}

interface ProjectSystemToken {
  fun isApplicable(projectSystem: AndroidProjectSystem): Boolean
}

fun <T : ProjectSystemToken> AndroidProjectSystem.getTokenOrNull(extensionPoint: ExtensionPointName<T>): T? =
  extensionPoint.extensionList.firstOrNull { it.isApplicable(this) }

interface AndroidShowStructureSettingsActionToken<P : AndroidProjectSystem> : ProjectSystemToken {
  fun show(project: Project)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<AndroidShowStructureSettingsActionToken<*>>("com.android.tools.idea.projectsystem.androidShowStructureSettingsActionToken")

    @JvmStatic
    fun showReadOnlyIdeaProjectStructure(project: Project) {
      println("Project structure of ${project.name} (read-only):")
      for (module in project.modules) println("  module ${module.name}")
    }
  }
}

interface AndroidModuleSystem {
  val module: Module
  val androidModel: AndroidModel? get() = null
  val isDebuggable: Boolean get() = false
  val type: Type get() = Type.TYPE_NON_ANDROID
  fun getPackageName(): String? = null
  val moduleClassFileFinder: ClassFileFinder get() = createModuleClassFileFinder(EnumSet.of(ScopeType.MAIN))
  fun createModuleClassFileFinder(scopes: EnumSet<ScopeType>): ClassFileFinder =
    SourceSetModuleClassFileFinder(module, SourceSetModuleClassFileFinder.CompileRootsScope.MAIN)
  fun getModuleTemplates(targetDirectory: VirtualFile?): List<NamedModuleTemplate> = emptyList()
  fun hasResolvedDependency(id: WellKnownMavenArtifactId, scope: DependencyScopeType): Boolean = false
  fun getModuleDependencies() = StudioModuleDependencies(module)
  fun getResourceModuleDependencies(): List<Module> = emptyList()
  fun getDirectResourceModuleDependents(): List<Module> = emptyList()
  fun getAndroidLibraryDependencies(scope: DependencyScopeType): Collection<ExternalAndroidLibrary> = emptyList()
  fun getManifestOverrides() = ManifestOverrides()
  fun getResolveScope(scopeType: ScopeType): GlobalSearchScope = GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module)
  fun getOrCreateSampleDataDirectory(): PathString? = null
  fun getSampleDataDirectory(): PathString? = null

  enum class Type { TYPE_APP, TYPE_LIBRARY, TYPE_TEST, TYPE_NON_ANDROID }
}

interface AndroidModulePaths {
  val moduleRoot: File?
  fun getSrcDirectory(packageName: String?): File?
  fun getTestDirectory(packageName: String?): File?
  fun getUnitTestDirectory(packageName: String?): File?
  fun getAidlDirectory(packageName: String?): File?
  val resDirectories: List<File>
  val manifestDirectory: File?
}

data class NamedModuleTemplate(val name: String, val paths: AndroidModulePaths)

class ManifestOverrides

enum class ScopeType { MAIN, ANDROID_TEST, UNIT_TEST, TEST_SUITE, SCREENSHOT_TEST }

enum class DependencyScopeType { MAIN, UNIT_TEST, ANDROID_TEST }

class ClassContent(val origin: Path, val content: ByteArray)

interface ClassFileFinder {
  fun findClassFile(fqcn: String): ClassContent?
}

open class SourceSetModuleClassFileFinder(val module: Module, private val scope: CompileRootsScope) : ClassFileFinder {
  enum class CompileRootsScope(val scopes: EnumSet<ScopeType>) {
    MAIN(EnumSet.of(ScopeType.MAIN)),
    MAIN_AND_ANDROID_TEST(EnumSet.of(ScopeType.MAIN, ScopeType.ANDROID_TEST)),
    MAIN_AND_SCREENSHOT_TEST(EnumSet.of(ScopeType.MAIN, ScopeType.SCREENSHOT_TEST)),
  }

  private val cache = HashMap<String, ClassContent?>()
  private var cachedAt = -1L

  open fun getModuleCompileOutputs(module: Module, scopes: EnumSet<ScopeType>): List<Path> = emptyList()

  open fun getModificationTracker(module: Module): ModificationTracker = ProjectSyncModificationTracker.getInstance(module.project)

  open fun validateModule(module: Module) {}

  open fun loadClassFileFromJar(project: Project, jarPath: Path, entryPath: String): ByteArray? =
    JarManager.getInstance(project).loadFileFromJar(jarPath, entryPath)

  @Synchronized
  override fun findClassFile(fqcn: String): ClassContent? {
    validateModule(module)
    val stamp = getModificationTracker(module).modificationCount
    if (stamp != cachedAt) {
      cache.clear()
      cachedAt = stamp
    }
    return cache.getOrPut(fqcn) {
      val entry = fqcn.replace('.', '/') + ".class"
      getModuleCompileOutputs(module, scope.scopes).firstNotNullOfOrNull { root ->
        when {
          Files.isDirectory(root) -> root.resolve(entry).takeIf { Files.isRegularFile(it) }?.let { ClassContent(it, Files.readAllBytes(it)) }
          Files.isRegularFile(root) -> loadClassFileFromJar(module.project, root, entry)?.let { ClassContent(root, it) }
          else -> null
        }
      }
    }
  }

  companion object {
    @JvmStatic
    fun createWithoutTests(module: Module): ClassFileFinder =
      module.project.getProjectSystem().getModuleSystem(module).createModuleClassFileFinder(EnumSet.of(ScopeType.MAIN))
  }
}

data class NamedIdeaSourceProvider(val name: String, val manifestFileUrl: String, val resDirectoryUrls: List<String>, val javaDirectoryUrls: List<String>)

class NamedIdeaSourceProviderBuilder private constructor(private val name: String, private val manifestUrl: String) {
  private var res = emptyList<String>()
  private var java = emptyList<String>()

  fun withResDirectoryUrls(urls: List<String>) = apply { res = urls }
  fun withJavaDirectoryUrls(urls: List<String>) = apply { java = urls }
  fun build() = NamedIdeaSourceProvider(name, manifestUrl, res, java)

  companion object {
    @JvmStatic
    fun create(name: String, manifestUrl: String) = NamedIdeaSourceProviderBuilder(name, manifestUrl)
  }
}

interface SourceProviders {
  val mainIdeaSourceProvider: NamedIdeaSourceProvider
  val currentSourceProviders: List<NamedIdeaSourceProvider>
}

/**
 * Only the main and current providers are kept, and every other argument is accepted and dropped,
 * whereas the host's class exposes each as a property.
 */
class SourceProvidersImpl(
  override val mainIdeaSourceProvider: NamedIdeaSourceProvider,
  override val currentSourceProviders: List<NamedIdeaSourceProvider>,
  currentHostTestSourceProviders: Map<ScopeType, List<NamedIdeaSourceProvider>>,
  currentDeviceTestSourceProviders: Map<ScopeType, List<NamedIdeaSourceProvider>>,
  currentTestFixturesSourceProviders: List<NamedIdeaSourceProvider>,
  currentScreenshotTestSourceProviders: Map<ScopeType, List<NamedIdeaSourceProvider>>,
  currentAndSomeFrequentlyUsedInactiveSourceProviders: List<NamedIdeaSourceProvider>,
  mainAndFlavorSourceProviders: List<NamedIdeaSourceProvider>,
  generatedSources: List<NamedIdeaSourceProvider>,
  generatedMainSources: NamedIdeaSourceProvider,
  generatedHostTestSources: Map<ScopeType, NamedIdeaSourceProvider>,
  generatedDeviceTestSources: Map<ScopeType, NamedIdeaSourceProvider>,
  generatedTestFixturesSources: NamedIdeaSourceProvider,
) : SourceProviders

fun interface SourceProvidersFactory {
  fun createSourceProvidersFor(facet: AndroidFacet): SourceProviders?
}

interface ProjectSystemBuildManager {
  val lastBuildResult: BuildResult
  val isBuilding: Boolean
  fun compileProject()
  fun addBuildListener(parentDisposable: Disposable, buildListener: BuildListener)

  enum class BuildMode { UNKNOWN, CLEAN, COMPILE_OR_ASSEMBLE }

  enum class BuildStatus { UNKNOWN, SUCCESS, FAILED, CANCELLED }

  data class BuildResult(val mode: BuildMode, val status: BuildStatus) {
    companion object {
      @JvmStatic
      fun createUnknownBuildResult() = BuildResult(BuildMode.UNKNOWN, BuildStatus.UNKNOWN)
    }
  }

  interface BuildListener {
    fun buildStarted(mode: BuildMode) {}
    fun buildCompleted(result: BuildResult) {}
  }
}

object ProjectSystemBuildUtil {
  @JvmField val PROJECT_SYSTEM_BUILD_TOPIC = Topic("Project system build", ProjectSystemBuildManager.BuildListener::class.java)
}

object ProjectSystemSyncUtil {
  @JvmField val PROJECT_SYSTEM_SYNC_TOPIC = Topic("Project system sync", ProjectSystemSyncManager.SyncResultListener::class.java)
}

val PROJECT_SYSTEM_SYNC_TOPIC: Topic<ProjectSystemSyncManager.SyncResultListener> get() = ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC

class ProjectSyncModificationTracker(project: Project) : ModificationTracker {
  @Volatile private var count = 0L

  init {
    project.messageBus.connect().subscribe(PROJECT_SYSTEM_SYNC_TOPIC, ProjectSystemSyncManager.SyncResultListener { count++ })
  }

  override fun getModificationCount() = count

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectSyncModificationTracker = project.getService(ProjectSyncModificationTracker::class.java)
  }
}

class ProjectSystemService(private val project: Project) {
  private var providerId: String? = null
  private var system: AndroidProjectSystem? = null

  val projectSystem: AndroidProjectSystem
    @Synchronized get() = system ?: createProjectSystem().also { system = it }

  @Synchronized
  fun setProviderId(id: String) {
    providerId = id
    system = null
  }

  private fun createProjectSystem(): AndroidProjectSystem {
    val providers = AndroidProjectSystemProvider.EP_NAME.extensionList
    val provider = providerId?.let { id -> providers.firstOrNull { it.id == id } } ?: providers.firstOrNull { it.isApplicable(project) }
    return provider?.projectSystemFactory(project) ?: DefaultProjectSystem(project)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectSystemService = project.getService(ProjectSystemService::class.java)

    @JvmStatic
    fun projectSystemOpenProjectTask(id: String, isNewProject: Boolean, projectToClose: Project?): OpenProjectTask {
      return OpenProjectTask {
        beforeOpen = { getInstance(it).setProviderId(id) }
        this.isNewProject = isNewProject
        this.projectToClose = projectToClose
      }
    }
  }
}

object ProjectSystemUtil {
  @JvmStatic
  fun getProjectSystem(project: Project): AndroidProjectSystem = ProjectSystemService.getInstance(project).projectSystem
}

fun Project.getProjectSystem(): AndroidProjectSystem = ProjectSystemUtil.getProjectSystem(this)

private class DefaultModuleSystem(override val module: Module) : AndroidModuleSystem

private class DefaultProjectSystem(override val project: Project) : AndroidProjectSystem {
  private var lastSync = SyncResult.UNKNOWN

  private val syncManager = object : ProjectSystemSyncManager {
    override fun isSyncNeeded() = false
    override fun isSyncInProgress() = false
    override fun getLastSyncResult() = lastSync
    override fun requestSyncProject(reason: ProjectSystemSyncManager.SyncReason): ListenableFuture<SyncResult> {
      lastSync = SyncResult.SUCCESS
      project.messageBus.syncPublisher(PROJECT_SYSTEM_SYNC_TOPIC).syncEnded(lastSync)
      return Futures.immediateFuture(lastSync)
    }
  }

  private val buildManager = object : ProjectSystemBuildManager {
    override val lastBuildResult get() = ProjectSystemBuildManager.BuildResult.createUnknownBuildResult()
    override val isBuilding get() = false
    override fun compileProject() {}
    override fun addBuildListener(parentDisposable: Disposable, buildListener: ProjectSystemBuildManager.BuildListener) {
      project.messageBus.connect(parentDisposable).subscribe(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC, buildListener)
    }
  }

  override fun getSyncManager() = syncManager
  override fun getBuildManager() = buildManager
}
