package com.android.tools.ndk.sync

import com.android.annotations.concurrency.Slow
import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.gradle.project.facet.ndk.NativeHeaderRootType
import com.android.tools.idea.gradle.project.facet.ndk.NativeSourceRootType
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.util.toIoFile
import com.android.utils.FileUtils
import com.google.common.collect.HashMultimap
import com.google.wireless.android.sdk.stats.GradleCppSyncStats
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.intellij.openapi.roots.SourceFolder
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import org.jetbrains.jps.model.module.JpsModuleSourceRootType
import org.jetbrains.kotlin.utils.addIfNotNull
import org.jetbrains.plugins.gradle.util.GradleConstants
import java.io.File
import java.nio.file.Path
import com.android.tools.ndk.configuration.isValidNdkConfiguration
import com.android.tools.ndk.configuration.cxxLanguageKind
import com.android.tools.ndk.configuration.cxxCompilerKindFromExeFilename
import com.android.tools.ndk.configuration.toVariantAbi
import com.android.tools.ndk.configuration.establishResolveConfigurationDefaults
import com.android.tools.ndk.configuration.showMessagesBalloon

/**
 * [NativeWorkspace] that fills the [project]'s [OCWorkspace] with resolve configurations and
 * updates the native content roots of the affected modules.
 *
 * @param project the [Project] whose [OCWorkspace] will be updated
 * @param modelsProvider provides the [ModifiableRootModel]s used to update content roots
 * @param removeStaleConfigurations if `true`, configurations that were not added through this
 * workspace are removed from [project]'s [OCWorkspace] in [preCommit]
 * @param clientType the [client type][NativeWorkspaceClientType] used when obtaining the
 * [OCWorkspace.ModifiableModel]; by default, [NativeWorkspaceClientType.ANDROID_STUDIO]
 */
class NativeWorkspaceImpl(
  val project: Project,
  private val modelsProvider: IdeModifiableModelsProvider,
  private val removeStaleConfigurations: Boolean = true,
  private val clientType: NativeWorkspaceClientType = NativeWorkspaceClientType.ANDROID_STUDIO
) : NativeWorkspace, Disposable {
  private val readonlyWorkspace = OCWorkspace.getInstance(project)
  private val workspace = readonlyWorkspace.getModifiableModel(clientType.cidrClientKey, false)
  private val configurations = mutableMapOf<ResolveConfigurationKey, OCResolveConfiguration.ModifiableModel>()
  private val buildFilesByModule = HashMultimap.create<String, File>()
  private val excludeDirsByModule = HashMultimap.create<String, File>()
  private val clearedModule = mutableSetOf<String>()
  private val additionalFilesByModule = HashMultimap.create<String, File>()
  private val settingCounts = mutableMapOf<ResolveConfigurationKey, MutableMap<OCLanguageKind, MutableMap<CidrCompilerSwitches, Int>>>()

  // The first source file seen for each distinct set of compiler switches.
  private val settingsExamplars = mutableMapOf<CidrCompilerSwitches, VirtualFile>()
  private lateinit var currentModule: String
  private val compilerSwitchesByVariantAbiAndFile = mutableMapOf<VariantAbiAndFile, MutableSet<CidrCompilerSwitches>>()
  private var currentModuleCFileCount = 0
  private var currentModuleCppFileCount = 0
  private var currentModuleCidrConfigCount = 0

  override fun setModule(module: String) {
    // Repeating the same module keeps its statistics and switch history instead of resetting them.
    if (::currentModule.isInitialized && currentModule == module)
      return

    currentModule = module
    compilerSwitchesByVariantAbiAndFile.clear()
    currentModuleCFileCount = 0
    currentModuleCppFileCount = 0
    currentModuleCidrConfigCount = 0
  }

  override fun clearConfig() {
    // This removes every configuration named after the current module. The module is recorded so
    // updateContentRoots still visits it even if no sources are added back.
    for (config in workspace.configurations) {
      val c = readonlyWorkspace.getConfigurationById(config.uniqueId) ?: continue
      if (c.name == currentModule) {
        workspace.removeConfiguration(config)
        clearedModule.add(currentModule)
      }
    }
  }

  override fun addSource(
    variantAbi: VariantAbi,
    source: File,
    compilerExe: File,
    workingDir: File,
    switches: CidrCompilerSwitches
  ) {
    // Third-party clients only contribute sources whose flags form a valid NDK configuration.
    if (!clientType.isFirstParty && !isValidNdkConfiguration(switches.getList(CidrCompilerSwitches.Format.RAW), workingDir.toPath()))
      return

    // A relative source is resolved against the working dir. An absolute source is returned
    // unchanged by File.resolve.
    val absoluteSource = workingDir.resolve(source)
    val key = generateDifferentiatingResolveConfigurationKey(compilerSwitchesByVariantAbiAndFile, variantAbi,
                                                             absoluteSource, switches)
    // The configuration is reused if the modifiable workspace already holds one with this id. Only
    // newly created configurations count toward the module's configuration statistics.
    val config = configurations.getOrPut(key) {
      workspace.getConfigurationById(key.toString()) ?: run {
        currentModuleCidrConfigCount++
        workspace.addConfiguration(key.toString(), key.moduleVariantAbi.moduleName, key.ocVariant)
      }
    }

    // A source missing on disk is logged and skipped, but the key and configuration obtained above
    // stay registered.
    val mappedFile = VfsUtil.findFileByIoFile(absoluteSource, false) ?: run {
      LOG.info("Expected C/C++ file '$absoluteSource' is missing.")
      return
    }

    val languageKind = cxxLanguageKind(absoluteSource, switches.getList(CidrCompilerSwitches.Format.RAW))

    // Only C and C++ are expected here. Any other language kind throws.
    when (languageKind) {
      CLanguageKind.C -> currentModuleCFileCount++
      CLanguageKind.CPP -> currentModuleCppFileCount++
      else -> error("Unknown language kind")
    }

    config.addSource(mappedFile, languageKind).apply {
      setCompiler(cxxCompilerKindFromExeFilename(compilerExe), compilerExe, workingDir)
      compilerSwitches = switches
    }
    // Use counts are kept per key, language and switch set, so commit can pick the most common
    // switches for each configuration and language.
    settingCounts
      .getOrPut(key) { mutableMapOf() }
      .getOrPut(languageKind) { mutableMapOf() }
      .let { it[switches] = it.getOrPut(switches) { 0 } + 1 }

    // Only the first file seen with a given switch set is kept as its exemplar. Later files with
    // the same switches never replace it.
    settingsExamplars.getOrPut(switches) { mappedFile }
  }

  override fun addAdditionalFile(file: File) {
    additionalFilesByModule.put(currentModule, file)
  }

  override fun addBuildFiles(buildFiles: Iterable<File>) {
    buildFilesByModule.putAll(currentModule, buildFiles)
  }

  override fun addExcludeDirs(dirs: Iterable<File>) {
    excludeDirsByModule.putAll(currentModule, dirs)
  }

  val statsForCurrentModule: GradleCppSyncStats.NativeModuleStats
    get() {
      val builder = GradleCppSyncStats.NativeModuleStats.newBuilder()
      builder.cSourceFileCount = currentModuleCFileCount
      builder.cppSourceFileCount = currentModuleCppFileCount
      // This counts distinct switch sets across all files of the current module, not per file.
      builder.distinctCompilerFlagListsCount = compilerSwitchesByVariantAbiAndFile
        .values.asSequence()
        .flatten()
        .distinct()
        .count()
      builder.cidrConfigurationCount = currentModuleCidrConfigCount
      return builder.build()
    }

  /**
   * Determines the key for [variantAbi] / [source] in the receiving mapping
   * using the current count of distinct [switches] sets observed for said pair.
   * If [source] was not yet mapped to the [variantAbi], a count of `1` will be used.
   * If a new set of [switches] was provided, the count will be incremented from the
   * current value. Otherwise, the current count will be returned.
   */
  private fun generateDifferentiatingResolveConfigurationKey(
    compilerSwitchesByVariantAbiAndFile: MutableMap<VariantAbiAndFile, MutableSet<CidrCompilerSwitches>>,
    variantAbi: VariantAbi,
    source: File,
    switches: CidrCompilerSwitches
  ): ResolveConfigurationKey {
    val compilerSwitchesByAbiAndFile = VariantAbiAndFile(variantAbi, source)
    val compilerSwitches = compilerSwitchesByVariantAbiAndFile.getOrPut(compilerSwitchesByAbiAndFile) {
      mutableSetOf()
    }
    compilerSwitches += switches
    // The index is the number of distinct switch sets seen so far for this variant, ABI and file.
    // For example, a file first added with switches A gets 1, A again keeps 1, and then B gives 2,
    // so that file's B entry lands in a separate configuration.
    return ResolveConfigurationKey(toModuleVariantAbi(variantAbi), compilerSwitches.size)
  }

  private fun toModuleVariantAbi(variantAbi: VariantAbi) =
    ModuleVariantAbi(currentModule, variantAbi.variant, variantAbi.abi)

  override fun dispose() {
    Disposer.dispose(workspace)
  }

  @Slow
  fun preCommit(indicator: ProgressIndicator) {
    // This is a snapshot of the configurations added or reused through addSource. Any other
    // configuration counts as stale.
    val knownConfigs = configurations.values.toSet()
    workspace.configurations.forEach { configuration ->
      if (removeStaleConfigurations && configuration !in knownConfigs) {
        // the configuration wasn't added through this workspace, delete it
        workspace.removeConfiguration(configuration)
      }
      // Configurations with no counterpart in the read-only workspace skip the variant check.
      val readonlyConfig = readonlyWorkspace.getConfigurationById(configuration.uniqueId) ?: return@forEach

      // Remove configurations whose variant doesn't map to a variant and ABI.
      if (readonlyConfig.variant?.toVariantAbi() == null)
        workspace.removeConfiguration(configuration)
    }

    val messages = processCompilerSettings(project, indicator, configurations)
    showErrorsIfApplicable(messages)
    workspace.preCommit()
  }

  /**
   * Commits the workspace model, then updates the content roots and resolve configuration defaults.
   */
  @UiThread
  fun commit() {
    // The commit must come before updateContentRoots, which reads the committed configurations
    // from the read-only workspace.
    WriteAction.run<RuntimeException> { workspace.commit() }

    // The header dir cache is refreshed before content roots are computed, so header roots reflect
    // this sync.
    val nativeHeaderDirCache = NativeHeaderDirCache.getInstance(project)
      .apply { refresh() }
    updateContentRoots(nativeHeaderDirCache)

    // Every inner map holds at least one entry with a count of one or more, so maxBy always finds
    // a value. For example, if A is used 3 times and B once, A's exemplar file is chosen.
    val exemplars = settingCounts.flatMap { (key, keyMap) ->
      keyMap.map { (languageKind, useCountMap) ->
        val mostUsedSettings = useCountMap.maxBy { (_, count) -> count }.key
        val exemplar = settingsExamplars.getValue(mostUsedSettings)
        Triple(key.toString(), languageKind, exemplar)
      }
    }

    // With no sources recorded there are no exemplars, and the defaults step is skipped.
    if (exemplars.isEmpty()) return
    establishResolveConfigurationDefaults(project, exemplars)
  }

  private fun showErrorsIfApplicable(messages: MultiMap<ResolveConfigurationKey, CompilerInfoCache.Message>) {
    // No balloons are shown when this sync added no configurations.
    if (configurations.isEmpty()) {
      // abort if there are no configurations
      return
    }

    showMessagesBalloon(project, CompilerInfoCache.Message.Type.ERROR, NotificationType.ERROR, messages)
    showMessagesBalloon(project, CompilerInfoCache.Message.Type.WARNING, NotificationType.WARNING, messages)
  }

  private fun updateContentRoots(nativeHeaderDirCache: NativeHeaderDirCache) {
    val configurations = readonlyWorkspace.configurations
    // Module name to files.
    val sourceFilesByModuleName = configurations.groupBy { it.name }
      .mapValues { (_, configs) -> configs.flatMap { it.sources }.map { it.toIoFile() } }

    // This is only a sizing hint for clear(). Build files are not counted, and duplicates across
    // modules are counted twice.
    val approximateProjectFileCount = sourceFilesByModuleName.values.sumOf { it.size } + additionalFilesByModule.size()
    with(NativeProjectFileFilterService.getInstance(project)) {
      clear(approximateProjectFileCount)
      sourceFilesByModuleName.values.flatten().forEach(::markProjectFile)
      additionalFilesByModule.values().forEach(::markProjectFile)
      buildFilesByModule.values().forEach(::markProjectFile)
      refreshProjectViewIfNeeded()
    }

    // Cleared modules are included so their native roots are synced, and removed if no files
    // remain.
    val moduleNames = sourceFilesByModuleName.keys + buildFilesByModule.keySet() + excludeDirsByModule.keySet() + clearedModule
    for (moduleName in moduleNames) {
      val module = modelsProvider.findIdeModule(moduleName) ?: continue

      val sourceFilesByModuleNameList = sourceFilesByModuleName[moduleName]
      // Folders containing native source files.
      val sourceFolders: Set<File> = sourceFilesByModuleNameList?.mapNotNull { it.parentFile }?.toSet() ?: emptySet()

      val buildFileFolders: Set<File> = buildFilesByModule.get(moduleName).mapNotNull { it.parentFile }.toSet()
      val additionalFileFolders: Set<File> = additionalFilesByModule.get(moduleName).mapNotNull { it.parentFile }.toSet()
      // A folder is accepted unless it lies inside one of the module's exclude dirs.
      val sourceFilter = { sourceDir: File ->
        excludeDirsByModule.get(moduleName).none { excludeDir -> VfsUtil.isAncestor(excludeDir, sourceDir, false) }
      }

      val model = modelsProvider.getModifiableRootModel(module)
      val nativeRootTypes = setOf(NativeSourceRootType, NativeHeaderRootType)
      val nativeSourceRootsSet = model.contentEntries.asSequence()
        .flatMap { it.sourceFolders.asSequence() }
        .filter { it.rootType in nativeRootTypes }
        .mapNotNull { it.file?.toIoFile() }
        .toSet()

      // Folders that must not become native source roots.
      val forbiddenSourceRoots = modelsProvider.getSourceRoots(module)
        .map { it.toIoFile() }
        .plus(listOfNotNull(project.basePath?.let(::File)))
        .filter { it.isDirectory }
        .filter { it !in nativeSourceRootsSet } // Preserve existing source roots.
        .toMutableList()
      // The user home directory is never allowed to become a native source root.
      System.getProperty("user.home")?.let { forbiddenSourceRoots.add(File(it)) }

      val nativeFileFolders = (sourceFolders + buildFileFolders + additionalFileFolders)
        .filter { sourceFilter(it) }

      val mergedSourceRoots = mergeSourceRoots(nativeFileFolders.map { it.toPath() }, forbiddenSourceRoots.map { it.toPath() })
      model.syncSourceRoots(module, NativeSourceRootType, mergedSourceRoots)

      val headerFolders = nativeHeaderDirCache.getNativeHeaderDirs(moduleName)
        .asSequence()
        .map { it.dir }
        .distinct()
        .filter { sourceFilter(it) }
        .filter { headerDir ->
          //         HeaderDir does not match a forbidden source root.
          forbiddenSourceRoots.none { FileUtils.isSameFile(it, headerDir) } &&
          //         HeaderDir is not a child of any of the elected source folders.
          mergedSourceRoots.none { VfsUtil.isAncestor(it.toFile(), headerDir, false) }
        }
        .map { it.toPath() }
        .toList()
      model.syncSourceRoots(module, NativeHeaderRootType, headerFolders)

      val vfManager = VirtualFileManager.getInstance()
      val additionalNativeFileService = AdditionalNativeFileService.getInstance(project)
      // The module's entry is dropped first and rebuilt below, so files from earlier syncs do not
      // linger.
      additionalNativeFileService.additionalNativeFiles.remove(module.name)
      for (nativeFiles in listOfNotNull(sourceFilesByModuleName[module.name], buildFilesByModule.get(module.name), additionalFilesByModule.get(module.name))) {
        for (nativeFile in nativeFiles) {
          // Files under a native source root are already part of the project.
          if (mergedSourceRoots.any { VfsUtil.isAncestor(it.toFile(), nativeFile, false) })
            continue

          additionalNativeFileService.additionalNativeFiles
            .getOrPut(module.name) { mutableSetOf() }
            .addIfNotNull(vfManager.findFileByNioPath(nativeFile.toPath()))
        }
      }
    }
  }

  private fun ModifiableRootModel.syncSourceRoots(module: Module, sourceRootType: JpsModuleSourceRootType<*>, sourceRoots: List<Path>) {
    val projectModelSource: ProjectModelExternalSource = ExternalSystemApiUtil.toExternalSource(GradleConstants.SYSTEM_ID)

    // The current source folders
    val contentEntriesBySourceFolder = LinkedHashMap<VirtualFile, Pair<SourceFolder, ContentEntry>>()
    for (contentEntry in contentEntries) {
      for (sourceFolder in contentEntry.getSourceFolders(sourceRootType)) {
        // Source folders whose file cannot be resolved are left out, so they are neither kept nor
        // removed below.
        contentEntriesBySourceFolder[sourceFolder.file ?: continue] = sourceFolder to contentEntry
      }
    }
    val nativeSourceDirsInStudio = contentEntriesBySourceFolder.keys
    // The actual source folders by configuration
    val nativeSourceDirsFromSync = sourceRoots.mapNotNull { VfsUtil.findFileByIoFile(it.toFile(), false) }.toSet()
    // Roots reported by sync but absent from the model are added. Roots present in the model but
    // not reported are removed.
    val sourceDirsToAdd = nativeSourceDirsFromSync - nativeSourceDirsInStudio
    val sourceDirsToRemove = nativeSourceDirsInStudio - nativeSourceDirsFromSync
    // Calculate the set difference ... First, add any source folders which do
    // not currently exist; if these source folders fall under an existing content
    // entry, add the source folder to the existing content entry.  Otherwise,
    // add the source folder to a new content entry.
    // Delete any inconsistent source folders, removing any content entries which
    // have no more source folders after the purge of the inconsistent folders.
    for (sourceDirToAdd in sourceDirsToAdd) {
      // First choice, find any content entry which is an ancestor of the source dir to be added, if any
      val contentEntry = contentEntries
                           .find { FileUtil.isAncestor(it.file?.toIoFile() ?: return@find false, sourceDirToAdd.toIoFile(), false) }
                         ?: // No Dice: Fallback to creating a new one.
                         addContentEntry(sourceDirToAdd, projectModelSource)
      // A folder that is itself excluded in its content entry is not added as a source root.
      if (contentEntry.excludeFolders.any { it.file == sourceDirToAdd }) continue // Don't add members of an exclusion set.
      contentEntry.addSourceFolder(sourceDirToAdd.url, sourceRootType, projectModelSource)
    }
    for (sourceDirToRemove in sourceDirsToRemove) {
      // Every directory to remove came from the keys of this map, so the lookup always finds it.
      val (sourceFolder, contentEntry) = contentEntriesBySourceFolder[sourceDirToRemove]!!
      contentEntry.removeSourceFolder(sourceFolder)
      // A content entry is dropped only when it has no source folders of any root type left.
      if (contentEntry.sourceFolders.isEmpty()) {
        removeContentEntry(contentEntry)
      }
    }
    // This runs after adds and removals, so exclude dirs also reach newly created content entries
    // that contain them.
    for (contentEntry in contentEntries) {
      for (excludeDirectory in excludeDirsByModule.get(module.name)) {
        if (FileUtil.isAncestor(contentEntry.file?.toIoFile() ?: continue, excludeDirectory, false)) {
          contentEntry.addExcludeFolder(VfsUtil.fileToUrl(excludeDirectory))
        }
      }
    }
  }

  private data class ResolveConfigurationKey(
    val moduleVariantAbi: ModuleVariantAbi,
    val differentiatingIndex: Int
  ) {
    /**
     * With index 1 the ABI appears alone. Any other index is appended in parentheses, as in "app |
     * debug | x86 (2)". This string is also the configuration id looked up in addSource.
     */
    override fun toString() = "${moduleVariantAbi.moduleName} | ${moduleVariantAbi.variantName} | $abiWithDifferentiator"

    val ocVariant get() = OCVariant(listOfNotNull(moduleVariantAbi.variantName, abiWithDifferentiator))

    private val abiWithDifferentiator get() =
      if (differentiatingIndex == 1) moduleVariantAbi.abiName
      else "${moduleVariantAbi.abiName} ($differentiatingIndex)"
  }

  private data class VariantAbiAndFile(
    val variantAbi: VariantAbi,
    val file: File
  )

  companion object {
    private val LOG = Logger.getInstance(NativeWorkspaceImpl::class.java)

    // Schedules compiler info collection for every configuration and returns the
    // errors and warnings reported for each key.
    @Slow
    fun <TKey> processCompilerSettings(
      project: Project,
      indicator: ProgressIndicator,
      configurations: Map<TKey, OCResolveConfiguration.ModifiableModel>
    ): MultiMap<TKey, CompilerInfoCache.Message> {
      val cache = CompilerInfoCache()

      val session = cache.createSession(indicator)
      val toolEnvironment = CidrToolEnvironment()
      // One job is expected per configuration, matching the schedule calls below.
      session.setExpectedJobsCount(configurations.size)

      for ((key, value) in configurations) {
        // A project without a base path throws here.
        session.schedule(key, value, toolEnvironment, project.basePath!!)
      }

      val messages = MultiMap<TKey, CompilerInfoCache.Message>()
      session.waitForAll(messages)
      return messages
    }
  }
}
